package com.bosch.ptmt.thermal.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bosch.ptmt.thermal.R;
import com.bosch.ptmt.thermal.model.NoteTodoModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TodoAdapter extends ArrayAdapter<NoteTodoModel> {

    private final int resourceId;
    private AdapterView<?> mParent;
    private AdapterView.OnItemClickListener onItemClickListener;
    /**
     * Null until set is called; add, addAll and clear do nothing while it is null.
     */
    private List<NoteTodoModel> todos;
    private boolean isReadOnly;
    private boolean isRequestForCompletedToDoList; // Whether only completed To-Dos are listed.
    public TodoAdapter(Context context, int resource, boolean isRequestForCompletedToDoList) {
        super(context, resource);
        resourceId = resource;
        this.isRequestForCompletedToDoList = isRequestForCompletedToDoList;
    }

    // Depending on isRequestForCompletedToDoList, either completed or pending To-Dos will be added in todos list by TodoAdapter.
    public void set(List<NoteTodoModel> list) {
        // Each call builds a new list, so items added earlier are discarded; a null argument
        // throws NullPointerException in the loop.
        todos = new ArrayList<>();
        if(isRequestForCompletedToDoList){ // Only "completed" To-Do's.
            for(NoteTodoModel eachModel: list){
                if(eachModel.isDone()){
                    todos.add(eachModel);
                }
            }
        } else{ // Only "pending" To-Do's.
            for(NoteTodoModel eachModel: list){
                if(!eachModel.isDone()){
                    todos.add(eachModel);
                }
            }
        }
        this.notifyDataSetChanged();
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean isReadOnly) {
        // Only a real change triggers a refresh, which shows or hides every row's delete view.
        if (isReadOnly != this.isReadOnly) {
            this.isReadOnly = isReadOnly;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public void add(NoteTodoModel item) {
        if (todos != null)
            todos.add(item);
    }

    @Override
    public void addAll(Collection<? extends NoteTodoModel> collection) {
        if (collection != null && collection.size() > 0 && todos != null)
            todos.addAll(collection);

    }

    @Override
    public void clear() {
        if (todos != null)
            todos.clear();

    }

    @Override
    public int getCount() {
        if (todos != null)
            return todos.size();

        return 0;
    }

    @Override
    public boolean isEmpty() {

        if (todos != null) {
            return todos.isEmpty();
        }
        return true;
    }

    @Override
    public NoteTodoModel getItem(int position) {
        if (todos != null) {
            return todos.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Kept so the ViewHolder can pass the parent AdapterView to onItemClick.
        mParent = (AdapterView<?>) parent;

        ViewHolder holder;
        // A convertView without a ViewHolder tag is not reused, and a new row is inflated instead.
        View view = null;

        // Check if contentView can be reused, if not, then bind it to new
        // view button
        if (convertView != null && convertView.getTag() != null) {
            // Update view
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        } else {
            // Create view
            view = View.inflate(getContext(), resourceId, null);
            holder = new ViewHolder(this);
            holder.todo = view.findViewById(R.id.todo_text);
            holder.todo.setOnClickListener(holder);
            holder.checkbox = view.findViewById(R.id.checkBox1);
            holder.delete = view.findViewById(R.id.todo_delete);
            // The delete view may be absent from the layout resource, in which case rows have no
            // delete control.
            if (holder.delete != null)
                holder.delete.setOnClickListener(holder);
            view.setTag(holder);
        }

        // Set on every bind so a recycled row reports its current position when clicked.
        holder.position = position;

        NoteTodoModel item = getItem(position);

        if (holder.checkbox != null) {
            // The checked state is reset from isDone on every bind, and the click itself goes to
            // the item listener.
            holder.checkbox.setOnClickListener(holder);
            holder.checkbox.setChecked(item.isDone());
        }

        if (holder.todo != null) {
            holder.todo.setText(item.getText());
        }

        if (holder.delete != null) {
            // INVISIBLE keeps the delete view's space so rows do not shift in read-only mode.
            holder.delete.setVisibility(isReadOnly ? View.INVISIBLE : View.VISIBLE);
        }

        return view;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private class ViewHolder implements View.OnClickListener {
        TextView todo;
        View delete;
        int position;
        CheckBox checkbox;
        private final TodoAdapter adapter;

        ViewHolder(TodoAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public void onClick(View view) {
            if (adapter.onItemClickListener != null) {
                // The id argument is the clicked view's id rather than getItemId, so the listener
                // can tell text, checkbox and delete clicks apart.
                adapter.onItemClickListener.onItemClick(
                        mParent,
                        view,
                        position,
                        view.getId()
                );
            }
        }
    }
}
