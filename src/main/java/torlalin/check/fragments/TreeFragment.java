/*
 * Shows a navigable hierarchy fetched from the backend as an expandable tree, with a row of
 * breadcrumbs above it. getData sends two hierarchy requests for the current qrCode. The "9" reply
 * is turned by walk into TreeNodes for an AndroidTreeView, and the "0" reply becomes breadcrumbs
 * through setBreadcrumbs. Tapping a tree item or a breadcrumb stores that item's ID in qrCode and
 * calls getData again. In a static tree, tapping a Type 1 item instead opens
 * TemperatureListActivity. Reloads also happen on resume, when the fragment is shown again, and on
 * swipe-to-refresh.
 */
package torlalin.check.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.activities.TemperatureListActivity;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.helpers.IconTreeItemHolder;

public class TreeFragment extends Fragment {

  static final String TAG = "TreeFragement";
  private String qrCode = null;
  private LinearLayout breadcrumb;
  private HorizontalScrollView breadcrumbScrollView;
  /**
   * Set in onCreate and shared by every request this fragment makes, so no network call may run
   * before onCreate.
   */
  Api             api = null;


  /**
   * Each breadcrumb TextView carries its path JSONObject as its tag. Tapping it makes that entry's
   * ID the new qrCode and reloads both the tree and the path. Entries whose Type is 22 do nothing
   * when tapped.
   */
  View.OnClickListener breadcrumbListener = new View.OnClickListener()
  {
    @Override
    public void onClick (View v)
    {
      JSONObject item = (JSONObject) v.getTag();
      try
      {
        Log.i (TAG, "item: " + item.toString (2));
        if (item.optInt ("Type") != 22)
        {
          String id = item.optString ("ID");
          if (id != null)
          {
            qrCode = id;
            getData ();
          }

        }

      }
      catch (JSONException e)
      {
        e.printStackTrace ();
      }

    }
  };

  /**
   * In a static tree, a Type 1 item is resolved with api.checkID using its "QR" value. That result
   * is handed as a string under "CP", with the QR under "cpId", to TemperatureListActivity. Every
   * other tap re-roots the view on the item's ID. The non-short-circuit & still evaluates both
   * sides, and both are plain booleans.
   */
  IconTreeItemHolder.OnClickListener clickListener = new IconTreeItemHolder.OnClickListener() {
    @Override
    public void onClick (TreeNode node, JSONObject item) {

      String id = item.optString ("ID");
      Boolean isCheckpoint = item.optInt ("Type") == 1;
      Log.i (TAG, "id = " + id);

      if (staticTree & isCheckpoint)
      {
        String qrcode = item.optString ("QR");
        Intent intent =
          new Intent (getActivity ().getBaseContext(), TemperatureListActivity.class);

        Bundle bundle = new Bundle ();
        JSONObject cp = api.checkID(qrcode);
        Log.i (TAG, "cp = " + cp);
        bundle.putString ("CP", cp.toString ());
        bundle.putString ("cpId", qrcode);
        intent.putExtras (bundle);
        startActivity (intent);
      }
      else
      {
        try {
          Log.i (TAG, "onAddClick: " + item.toString (2));
          Log.i (TAG, "onAddClick: parent :" + getParentItem (node).toString (2));
        } catch (JSONException e) {
          e.printStackTrace ();
        }
        qrCode = id;
        getData ();
      }


    }
  };

  /**
   * The add control on a row only expands or collapses that node, and it uses the tView built by
   * the latest successful load.
   */
  IconTreeItemHolder.OnAddClickListener addClickListener = new IconTreeItemHolder.OnAddClickListener() {
    @Override
    public void onAddClick (TreeNode node, JSONObject item) {
      Log.i (TAG, "addClick");
      tView.toggleNode (node);
    }
  };

  /**
   * Read once from the fragment arguments. It chooses between opening checkpoints and navigating,
   * and between expanding all nodes and expanding one level.
   */
  private Boolean staticTree;
  ViewGroup viewGroup;
  SwipeRefreshLayout swipeContainer;
  private int counter = 0;
  private TreeNode.TreeNodeClickListener  nodeClickListener = new TreeNode.TreeNodeClickListener() {
    @Override
    public void onClick(TreeNode node, Object value) {

    }
  };
  /**
   * Returning true marks the long click as handled, so the tree view does not also treat it as a
   * normal click.
   */
  private TreeNode.TreeNodeLongClickListener nodeLongClickListener = new TreeNode.TreeNodeLongClickListener() {
    @Override
    public boolean onLongClick(TreeNode node, Object value) {
      IconTreeItemHolder.IconTreeItem treeItem = (IconTreeItemHolder.IconTreeItem) value;
      JSONObject item = treeItem.item;

      getParentItem(node);
      return true;
    }
  };
  private AndroidTreeView tView;
  private TextView statusBar;
  private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

  public TreeFragment () {
  }
  @Override
  public void onAttach (Activity activity) {
    super.onAttach (activity);
  }

  /**
   * The backend sends "Node" either as a single object or as an array, and this normalises both to
   * a JSONArray. For example, {"Node":{"ID":"5"}} gives [{"ID":"5"}]. It returns null when "Node"
   * is missing, which makes get throw and the exception is caught, or when it holds any other
   * type.
   */
  private JSONArray getChildNodes (JSONObject jsonObject)
  {
    JSONArray      childNodes = null;
    try {
      if (jsonObject.get ("Node") instanceof JSONObject) {
        childNodes          = new JSONArray ();
        JSONObject tmpObj   = jsonObject.optJSONObject ("Node");
        childNodes.put (tmpObj);
      } else if (jsonObject.get ("Node") instanceof JSONArray) {
        childNodes = jsonObject.optJSONArray ("Node");
      }



    } catch (JSONException e) {
      e.printStackTrace();
    }
    return childNodes;
  }

  /**
   * Builds the subtree depth-first. Each TreeNode gets a copy of its JSON with "Node" removed,
   * plus a flag telling whether it had children. Example:
   * {"Name":"A","Node":[{"Name":"B"},{"Name":"C"}]} gives node A holding {"Name":"A"}, with
   * children B and C in array order. The switch has only a default branch, so every Type is
   * handled the same way.
   */
  private TreeNode walk (JSONObject jsonObject)
  {
    TreeNode retNode = null;
    JSONObject small        = null;
    String name           = jsonObject.optString("Name");
    int childCount        = 0;
    boolean hasChildNodes = false;

    Log.i (TAG, "name: " + name);

    switch (jsonObject.optInt("Type"))
    {
      default:
        try {
          // The copy is made through a string round-trip, so removing "Node" from small leaves
          // jsonObject's children intact for the recursion below.
          small = new JSONObject(jsonObject.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }

        small.remove("Node");
        if (jsonObject.has("Node"))
        {
          if (getChildNodes (jsonObject).length() > 0)
            hasChildNodes = true;
        }

        retNode =
          new TreeNode(new IconTreeItemHolder.IconTreeItem(small, clickListener, addClickListener, hasChildNodes));

        if (jsonObject.has("Node"))
        {
          Log.i (TAG, "hasNode");
          JSONArray childNodes = getChildNodes (jsonObject);

          if (childNodes != null) {
            childCount = childNodes.length ();

            for (int i = 0; i < childCount; i++) {
              JSONObject tmpObj = childNodes.optJSONObject (i);
              TreeNode   tmpNode = walk (tmpObj);
              retNode.addChild (tmpNode);

            }
          }
        }
        break;
    }
    return retNode;
  }

  /**
   * Returns the parent's JSON item only when the parent's view holder is initialised, and
   * otherwise returns an empty object. The invisible root made in getData also carries an empty
   * object.
   */
  JSONObject getParentItem (TreeNode node)
  {
    JSONObject item = null;
    TreeNode parent = node.getParent ();

    if (parent.getViewHolder ().isInitialized ())
    {
      IconTreeItemHolder treeHolder = (IconTreeItemHolder) parent.getViewHolder ();
      item = treeHolder.treeItem.item;
    }
    else
      item = new JSONObject (  );


    return item;
  }
  /**
   * Scans backwards for the last TextView and colours it red; that TextView is the current path
   * entry. Example: three entries give views T0,D,T1,D,T2 (count 5), so i=4 hits T2. The loop
   * stops before index 0, so a single-entry path is not coloured.
   */
  private  void setSelectedBreadcrump ()
  {
    for (int i= breadcrumb.getChildCount ()-1; i> 0; i--)
    {
      View v = breadcrumb.getChildAt (i);
      if (v instanceof  TextView)
      {
        ((TextView) v).setTextColor (getResources ().getColor (R.color.red));
        break;
      }
    }
  }

  /**
   * Rebuilds the whole row on every load. A divider goes between consecutive entries but not after
   * the last one, and null entries are skipped entirely.
   */
  private void setBreadcrumbs (JSONArray paths)
  {
    breadcrumb.removeAllViews ();


    int pathCount = paths.length ();

    for (int i = 0; i< pathCount; i++)
    {
      TextView textView = (TextView) getActivity().getLayoutInflater ().inflate (R.layout.breadcrumbtext, null);


      JSONObject jsonObject = paths.optJSONObject (i);
      if (jsonObject != null)
      {
        String title = jsonObject.optString ("Name");
        textView.setTypeface (null, Typeface.BOLD);
        textView.setText (title);
        textView.setTag (jsonObject);
        textView.setOnClickListener (breadcrumbListener);
        ImageView imageView = new ImageView (getActivity ());
        imageView.setImageDrawable (getResources().getDrawable (R.drawable.breadcrumbdivider));
        breadcrumb.addView (textView);

        if (i != pathCount -1)
          breadcrumb.addView (imageView);

      }
    }

    setSelectedBreadcrump ();
    // Delayed by 100 ms so the scroll runs after the new views have been laid out, keeping the
    // last entry visible.
    breadcrumbScrollView.postDelayed(new Runnable() {
      @Override
      public void run() {

        breadcrumbScrollView.fullScroll (View.FOCUS_RIGHT);
      }
    }, 100L);

  }

  @Override
  public void onResume ()
  {
    super.onResume ();
    getData ();

  }

  /**
   * Both requests run in parallel and each one clears the refresh indicator, so the indicator
   * stops when the first reply arrives. The second call uses the same qrCode value, so breadcrumbs
   * and tree describe the same node.
   */
  void getData ()
  {
    Log.i (TAG, "getData");

    swipeContainer.setRefreshing (true);

      api.hierarchy ("9", qrCode, new torlalin.check.backend.ResponseHandler ("HierarchyResult") {

        @Override
        public void onSuccess (JSONObject jsonObject) {
          swipeContainer.setRefreshing (false);
          // the fragment was detached while the request ran
          if (getActivity () == null)
            return;
          try {
            Log.i (TAG, jsonObject.toString (2));
          } catch (JSONException e) {
            e.printStackTrace ();
          }

          JSONObject node           = jsonObject.optJSONObject ("Result").optJSONObject ("Tree").optJSONObject ("Node");

          // An empty, listener-less root wraps the real top node, because AndroidTreeView needs a
          // root it does not draw as a row.
          TreeNode rootNode = new TreeNode (new IconTreeItemHolder.IconTreeItem (new JSONObject (), null, null, false));
          TreeNode liteNodes = walk (node);
          rootNode.addChild (liteNodes);
          // A new tree view replaces the old one on every load, so expansion state from an earlier
          // load is not kept.
          tView = new AndroidTreeView (getActivity (), rootNode);
          tView.setDefaultAnimation (true);
          tView.setDefaultContainerStyle (R.style.TreeNodeStyleCustom);
          tView.setDefaultViewHolder (IconTreeItemHolder.class);
          tView.setDefaultNodeClickListener (nodeClickListener);
          tView.setDefaultNodeLongClickListener (nodeLongClickListener);
          viewGroup.removeAllViews ();
          final View view = tView.getView ();
          viewGroup.addView (view);

          if (staticTree)
            tView.expandAll ();
          else
            tView.expandLevel (1);

          // The code relies on the tree's top-level view being a ScrollView, and the cast fails
          // otherwise.
          final ScrollView scrollView = (ScrollView) view;

          // pull-to-refresh only while the tree is scrolled to the top; the listener of the
          // previous load goes, as the window's observer would otherwise keep every one
          scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollChangedListener);
          scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
              int scrollY = scrollView.getScrollY(); // For ScrollView
              if (scrollY == 0)
                swipeContainer.setEnabled(true);
              else
                swipeContainer.setEnabled (false);



            }
          };
          scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollChangedListener);
        }

        @Override
        public void onFailure (JSONObject jsonObject)
          throws JSONException {
          swipeContainer.setRefreshing (false);

        }
      });

    api.hierarchy ("0", qrCode, new torlalin.check.backend.ResponseHandler ("HierarchyResult") {

      @Override
      public void onSuccess (JSONObject jsonObject) {
        swipeContainer.setRefreshing (false);
        // the fragment was detached while the request ran
        if (getActivity () == null)
          return;
        try {
          Log.i (TAG, "op=0 " + jsonObject.toString (2));
        } catch (JSONException e) {
          e.printStackTrace ();
        }

        // "Result"/"Path"/"Node" has the same single-object-or-array form that getChildNodes
        // handles. An absent or other-typed "Node" leaves the breadcrumbs unchanged.
        JSONObject tree           = jsonObject.optJSONObject ("Result").optJSONObject ("Path");
        JSONObject path;
        JSONArray  paths          = null;
        try {
          if ( tree.get ("Node") instanceof  JSONObject) {
            path  = tree.optJSONObject ("Node");
            paths = new JSONArray ();
            paths.put(path);
          } else if (tree.get ("Node") instanceof  JSONArray)
            paths = tree.optJSONArray ("Node");

          if (paths != null)
          setBreadcrumbs (paths);

        } catch (JSONException e) {
          e.printStackTrace ();
        }




      }

      @Override
      public void onFailure (JSONObject jsonObject)
        throws JSONException {
        swipeContainer.setRefreshing (false);
      }
    });

  }


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The fragment needs an arguments Bundle with "cpId" as the starting node. A missing
    // "staticTree" reads as false.
    Bundle bundle      = this.getArguments ();
    qrCode             = bundle.getString ("cpId");
    staticTree         = bundle.getBoolean ("staticTree");

    api =  Api.getInstance ();

    setHasOptionsMenu(true);
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    if (!hidden)
    {
      getData ();
    }

  }
  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    Log.i( TAG, "onCreateView" );

    // Inflated without a parent, so the returned view is attached later by the fragment manager.
    View view               = inflater.inflate (R.layout.fragment_tree, null, false);
    ViewGroup containerView = (ViewGroup) view.findViewById(R.id.container);
    breadcrumb              = (LinearLayout) view.findViewById (R.id.breadcrumb);
    breadcrumbScrollView    = (HorizontalScrollView) view.findViewById (R.id.breadcrumbScrollView);
    TreeNode.root();

    getActivity ().invalidateOptionsMenu();

    viewGroup    = containerView;

    swipeContainer = (SwipeRefreshLayout) view.findViewById (R.id.swipeContainer);
    swipeContainer.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh () {
        getData ();
      }
    });

    // tView only exists here if this fragment instance already loaded a tree earlier. After a
    // fresh creation, the saved "tState" is not applied, because the tree is rebuilt by getData in
    // onResume.
    if (savedInstanceState != null) {
      String state = savedInstanceState.getString("tState");

      if (!TextUtils.isEmpty(state) && tView != null) {
        tView.restoreState(state);
      }
    }
    return view;
  }


  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Clearing the menu removes items that the host activity or other fragments have added, so
    // this screen shows none.
    menu.clear ();
    super.onCreateOptionsMenu (menu, inflater);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Log.i (TAG, "onOptionsItemSelected");
  return super.onOptionsItemSelected (item);
}

  private void fillDownloadsFolder (TreeNode node)
  {
  }

  /**
   * Sends a processContents request with fixed Op and ID values. The reply is only logged, whether
   * it succeeds or fails.
   */
  void deleteContent ()
  {
    JSONObject payload = new JSONObject ();

    try
    {
      payload.put ("Op", "2");
      payload.put ("ID", "13");
    }
    catch (JSONException e)
    {
      e.printStackTrace ();
    }
    api.processContents (payload, new torlalin.check.backend.ResponseHandler ("ProcessContent") {

        @Override
        public void onSuccess (JSONObject jsonObject) {
          try {
            Log.i ( TAG, jsonObject.toString (2) );
          } catch (JSONException e) {
            e.printStackTrace ();
          }
        }

        @Override
        public void onFailure (JSONObject jsonObject)
          throws JSONException {

          try {
            Log.i ( TAG, jsonObject.toString (2));
          } catch (JSONException e) {
            e.printStackTrace ();
          }
        }
      }
    );
  }

  @Override
  public void onSaveInstanceState (Bundle outState) {
    super.onSaveInstanceState (outState);
    if (tView != null)
      outState.putString("tState", tView.getSaveState());
  }
}
