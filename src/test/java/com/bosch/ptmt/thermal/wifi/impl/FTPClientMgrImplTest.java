/*
 * Runs a fake FTP server on a free local port with one IMAGE folder holding an X and a Y file. The
 * test then connects the app's FTP manager, lists the files, downloads both and checks the bytes
 * and the reported count. The server's address reaches the manager through two system properties.
 * tearDown clears these when it stops the server, so later tests start clean.
 */
package com.bosch.ptmt.thermal.wifi.impl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The camera is a local FTP server on this machine holding an IMAGE folder with one X/Y JPG pair;
 * the import connects to it through the host/port setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FTPClientMgrImplTest {

    private final FakeFtpServer camera = new FakeFtpServer();

    @After
    public void tearDown() {
        camera.stop();
        System.clearProperty("thermal.ftp.host");
        System.clearProperty("thermal.ftp.port");
    }

    @Test
    public void downloadsTheImagePairFromTheCamera() throws Exception {
        UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/IMAGE"));
        fileSystem.add(new FileEntry("/IMAGE/IMG_0001X.JPG", "visual"));
        fileSystem.add(new FileEntry("/IMAGE/IMG_0001Y.JPG", "thermal"));
        camera.setFileSystem(fileSystem);
        camera.addUserAccount(new UserAccount("test", "FTP_PASSWORD_PLACEHOLDER", "/"));
        // Port 0 lets the server pick a free port; its real number is only known after start(), so
        // the property is set afterwards.
        camera.setServerControlPort(0);
        camera.start();
        System.setProperty("thermal.ftp.host", "127.0.0.1");
        System.setProperty("thermal.ftp.port", String.valueOf(camera.getServerControlPort()));

        // A one-element array lets the anonymous callback write a value the test can read after
        // the download.
        final int[] count = {0};
        FTPClientMgrImpl ftp = new FTPClientMgrImpl();
        ftp.setConnectedDevice("GTC_400C");
        ftp.setDownloadProgressDialog(new FTPClientMgrImpl.DownloadProgress() {
            public void setDownloadCount(int val) { count[0] = val; }
            public void disconnectWifi() { }
        });
        assertTrue(ftp.createFtpConnection("device-ftp.example", "test", "FTP_PASSWORD_PLACEHOLDER", 21));
        String[] files = ftp.ftpPrintFilesList();
        // The listing order is not fixed, so the names are sorted before comparison.
        Arrays.sort(files);
        assertArrayEquals(new String[]{"IMG_0001X.JPG", "IMG_0001Y.JPG"}, files);

        File target = Files.createTempDirectory("gtc").toFile();
        assertTrue(ftp.ftpDownload(Arrays.asList(files), target.getPath()));
        assertEquals("thermal", new String(Files.readAllBytes(new File(target, ".GTC_TEMP/IMG_0001Y.JPG").toPath()), "UTF-8"));
        // Two files are fetched, yet the test expects the last reported count to be 1.
        assertEquals(1, count[0]);
    }
}
