/*
 * Builds the row view for each node of a tree whose data is a JSON object. Clicks on the row and
 * on its add button are passed to callbacks carried by the item. The item's "Type" field picks the
 * background colour, and for type 22 it also hides the add control. The library calls
 * createNodeView before toggle, because toggle uses the arrow view that createNodeView stores.
 */
package torlalin.check.helpers;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.github.johnkil.print.PrintView;
import com.unnamed.b.atv.model.TreeNode;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private PrintView arrowView;
    /**
     * Holds the item from the most recent createNodeView call.
     */
    public IconTreeItem treeItem;


    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, final IconTreeItem value) {
        try {
            // Pretty-prints the node's JSON with an indent of two spaces. A JSONException is only
            // printed, so the view is still built.
            Log.i("IconTreeItemHolder", value.item.toString(2));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        treeItem = value;
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        tvValue = (TextView) view.findViewById(R.id.node_value);


        // optString does not throw when the key is absent, so a node without a name still renders.
        final String Name = value.item.optString("Name");
        tvValue.setText(Name);

        PrintView iconView = (PrintView) view.findViewById(R.id.icon);
        iconView.setVisibility(View.GONE);

        arrowView = (PrintView) view.findViewById(R.id.btn_addFolder);
        // INVISIBLE hides the arrow but keeps its space, so rows stay aligned whether or not a
        // node has children.
        if (value.hasChildren)
            arrowView.setVisibility(View.VISIBLE);
        else
            arrowView.setVisibility(View.INVISIBLE);


        // This button is the same view as arrowView. The add callback is optional and is skipped
        // when null.
        view.findViewById(R.id.btn_addFolder).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (value.addClickListener != null)
                    value.addClickListener.onAddClick(node, value.item);

            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.i("IconTreeItemHolder", "tree onClick");
                // clickListener is called without a null check, so every item needs one, unlike
                // addClickListener.
                value.clickListener.onClick(node, value.item);

            }
        });

        view.findViewById(R.id.btn_delete).setVisibility(View.GONE);
        // optInt gives 0 when Type is missing or not numeric, and 0 matches no case below, so the
        // background stays as inflated.
        int type = value.item.optInt("Type");

        // Both lines target the same view, and the later call leaves it INVISIBLE. Type 22 rows
        // therefore keep the arrow's space but show no arrow.
        if (type == 22) {
            view.findViewById(R.id.btn_addFolder).setVisibility(View.GONE);
            arrowView.setVisibility(View.INVISIBLE);
        }
        switch (type) {
            case 1:
                view.setBackgroundColor(context.getResources().getColor(R.color.type1));
                break;
            case 4:
                view.setBackgroundColor(context.getResources().getColor(R.color.type4));
                break;
            case 11:
                view.setBackgroundColor(context.getResources().getColor(R.color.type11));
                break;
            case 22:
                view.setBackgroundColor(context.getResources().getColor(R.color.type22));
                break;
        }
        return view;
    }


    @Override
    public void toggle(boolean active) {
        // Swaps the arrow glyph text between the expand-less and expand-more strings to match the
        // node's expanded state.
        arrowView.setIconText(context.getResources().getString(active ? R.string.ic_expand_less : R.string.ic_expand_more));
    }

    /**
     * Bundles a node's JSON data, whether it has children, and its click and add callbacks.
     */
    public static class IconTreeItem {
        public JSONObject item;
        public boolean hasChildren;
        public OnClickListener clickListener;
        public OnAddClickListener addClickListener;

        public IconTreeItem(JSONObject value, OnClickListener listener, OnAddClickListener addClickListener, boolean hasChildren) {
            item = value;
            this.hasChildren = hasChildren;
            this.addClickListener = addClickListener;
            clickListener = listener;
        }
    }

    /**
     * Receives the tapped node together with its JSON object.
     */
    public interface OnClickListener<T> {
        void onClick(TreeNode node, JSONObject obj);
    }

    public interface OnAddClickListener<T> {
        void onAddClick(TreeNode node, JSONObject obj);
    }
}
