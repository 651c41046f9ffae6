/*
 * Empty package-private class with no fields or methods.
 */
package com.bosch.ptmt.thermal.model;

class TradeModel {}
