/*
 * Shows the signed-in account's vehicles as an expandable list sorted into the server's groups,
 * with a tree of sub-accounts above it that can be resized by dragging, plus a text search and
 * three status segments. initData fires three requests: the parent account, the device groups and
 * the first level of users. Their callbacks post codes to one Handler, which updates the shared
 * lists and, after any message, recounts devices, relabels the segments and dismisses the progress
 * dialog. Tapping an account row reloads devices for that account and expands or collapses its
 * children. Tapping a device opens a map screen whose result fills selectedDeviceMark, and one
 * refresh of the current account's devices is posted ten seconds after each resume.
 */
package com.teldaria.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.bean.OutlineElement;
import com.teldaria.util.DeviceUtils;
import com.teldaria.config.account.SessionStore;
import com.teldaria.model.User;
import com.teldaria.network.DeviceApi;
import com.teldaria.network.PathMap;
import com.teldaria.network.ResponseCallback;
import com.teldaria.network.UserService;
import com.teldaria.ui.adapter.GroupedCarAdapter;
import com.teldaria.ui.adapter.OutlineAdapter;
import com.teldaria.widget.DiyExpandableListView;
import com.teldaria.widget.SegmentView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class DeviceListFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, SegmentView.OnViewClickListener {

    /**
     * Message codes for handler; the request callbacks post these and handler does the view work
     * for each one.
     */
    public static final int GET_DEVICE_LIST_SUCC = 0;
    public static final int GET_LIST_FAIL = 1;
    public static final int GET_USER_LIST_FAIL = 2;

    /**
     * For the child-user code, the id in the message bundle tells handler whether to rebuild the
     * whole tree or to append children.
     */
    public static final int GET_PARENT_USER_LIST_SUCC = 10;
    public static final int GET_CHILD_USER_LIST_SUCC = 20;

    private static String TAG = "DeviceListFragment";

    /**
     * Both API clients are created in initData, so loadDevices, loadUsers or loadParentUser must
     * not run before it.
     */
    private DeviceApi httpRequest;
    /**
     * The adapter of this list is bound to deviceGroups and deviceList.
     */
    private DiyExpandableListView deviceListView;
    private View rootView;

    // 搜索框中的布局
    private EditText searchEditText = null;
    private ImageView clearSearchButton = null;
    private LinearLayout clearSearchLayout = null;
    /**
     * Shown in initData and dismissed by whichever handler message comes first, since every
     * message ends with the dismiss check.
     */
    private ProgressDialog progressDialog;
    /**
     * One inner list of device records per group in deviceList, rebuilt from each group's Item
     * list on every device success; the adapter was created with this list and child clicks index
     * into it.
     */
    List<List<PathMap>> deviceGroups = new ArrayList<>();

    private TextView titleView;


    /**
     * The request callbacks change the lists, and this handler turns that into view updates.
     * Whatever the code, the tail dismisses the dialog, recounts from deviceList and rewrites all
     * three segment labels.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_LIST_FAIL:// 获取失败
                    // Emptied in place with the tab's lists, so every count drops to zero and the
                    // adapter shows no vehicle of the account shown before.
                    deviceList.clear();
                    countDevices();
                    if (deviceAdapter != null) {
                        deviceAdapter.notifyDataSetChanged();
                    }
                    break;

                case GET_DEVICE_LIST_SUCC:// 获取成功，显示列表

                    // Cleared and refilled in place rather than replaced, because the adapter
                    // holds this same list object.
                    deviceGroups.clear();
                    for (int i = 0; i < deviceList.size(); i++) {
                        deviceGroups.add(deviceList.get(i).getList("Item", PathMap.class));
                    }

                    // The adapter is made once, on the first success; later successes only notify
                    // it.
                    if (deviceAdapter == null) {
                        deviceAdapter = new GroupedCarAdapter(getActivity(), deviceGroups, deviceList, R.layout.expandablelistview_groups, R.layout.item_list_device);
                        deviceListView.setAdapter(deviceAdapter);
                    } else {
                        // A tab's lists are refilled first, as the adapter may be showing them.
                        countDevices();
                        deviceAdapter.notifyDataSetChanged();
                    }
                    // Every group is expanded after each load, so the list never opens collapsed.
                    for (int i = 0; i < deviceAdapter.getGroupCount(); i++) {
                        deviceListView.expandGroup(i);
                    }
                    break;

                case GET_PARENT_USER_LIST_SUCC:
                    // showUserOutline needs it as the root row and does nothing while it is null,
                    // so a first-level reply that came before it is shown now.
                    parentUser = (PathMap) msg.obj;
                    if (usersBeforeParent) {
                        usersBeforeParent = false;
                        showUserOutline();
                    }
                    break;

                case GET_CHILD_USER_LIST_SUCC:
                    // This is the same list object as newUsers in loadUsers.
                    List<PathMap> newUserList = (List<PathMap>) msg.obj;
                    Bundle bundle = msg.getData();
                    String userId = bundle.getString("id");
                    // An empty id means the first-level request from initData, which rebuilds the
                    // whole tree; a user id means children of a tapped row, which are appended.
                    if (TextUtils.isEmpty(userId)) {
                        usersBeforeParent = parentUser == null;
                        showUserOutline();
                    } else {
                        appendUsers(newUserList);
                    }
                    break;
                case GET_USER_LIST_FAIL:
                    // On a user request failure the title falls back to the bare account name;
                    // userInfo was loaded by that request before it was sent.
                    titleView.setText(getString(R.string.account) + ":" + userInfo.username);
                    break;
                default:
                    break;
            }
            // Reached for every message code, including the parent-user and failure codes.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Counts are taken after the switch so they reflect any change it made to deviceList.
            // Example: one group holding a Move, a Stop and a device with another status gives the
            // segments (3), (2) and (1).
            countDevices();
            segmentView.setSegmentText(getString(R.string.text_car_all) + "(" + totalCount + ")", 0);
            segmentView.setSegmentText(getString(R.string.text_car_appear) + "(" + onlineCount + ")", 1);
            segmentView.setSegmentText(getString(R.string.text_car_off_line) + "(" + offlineCount + ")", 2);
        }
    };

    /**
     * 当前选中的分类（0 全部，1 行驶或停止，2 其它状态）
     */
    private int currentTab = 0;

    /**
     * Result of the last search: one list per group of the current tab, with an empty list for a
     * group that has no match.
     */
    List<List<PathMap>> filteredGroups = new ArrayList<>();


    /**
     * User id of the last device request; refreshRunnable reloads it.
     */
    private String currentUserId = null;

    /**
     * 状态不是行驶（Move）或停止（Stop）的设备
     */
    List<List<PathMap>> offlineGroups = new ArrayList<>();
    /**
     * 状态为行驶（Move）或停止（Stop）的设备
     */
    List<List<PathMap>> onlineGroups = new ArrayList<>();

    /**
     * 所有设备（包含停止，运动，离线，欠费）
     */
    List<List<PathMap>> allGroups = new ArrayList<>();

    /**
     * Null until the first device success in handler, which filterDevices and updateFilteredGroups
     * check for.
     */
    GroupedCarAdapter deviceAdapter = null;

    /**
     * Group records from the device response; each holds its devices in an Item list.
     */
    List<PathMap> deviceList = new ArrayList<>();

    /**
     * Drag state for the separator: screen bounds for clamping, raw touch points, and the view
     * edges computed on each move.
     */
    private int screenWidth, screenHeight;
    /**
     * Filled from DeviceUtils.getScreenHeight and used as the space limit when dragging.
     */
    private int availableHeight;
    private int touchStartX, touchStartY;
    private int dragStartX, dragStartY, dragDeltaY;
    private int newLeft, newTop, newRight, newBottom;


    /**
     * Every user seen by loadUsers, with no UserID twice; showUserOutline builds the first tree
     * level from it.
     */
    List<PathMap> allUsers = new ArrayList<>();
    /**
     * Users from the latest loadUsers response that were not yet in allUsers; also sent to handler
     * as the message object.
     */
    List<PathMap> newUsers = new ArrayList<>();

    /**
     * Device groups for the session account itself, kept so a tap on the root row can reuse them
     * without a request.
     */
    List<PathMap> cachedDevices = new ArrayList<PathMap>();


    /**
     * Set while scanning userOutlines for children of a tapped row.
     */
    private boolean outlineExpanding = false;

    /**
     * Holds the last collapsed row; passed on to expandOutlineNode.
     */
    OutlineElement selectedParentOutline = null;
    OutlineElement selectedOutline;
    /**
     * 当前选中位置
     */
    private int selectedPosition;
    /**
     * Record of the account at the top of the tree, from loadParentUser; becomes the level-0 row.
     */
    private PathMap parentUser;

    /**
     * Set when the first-level users are handled before parentUser has arrived, so its arrival
     * builds the tree.
     */
    private boolean usersBeforeParent = false;

    /**
     * 全部设备数
     */
    private int totalCount;
    /**
     * 在线设备数
     */
    private int onlineCount;
    /**
     * 离线设备数
     */
    private int offlineCount;
    /**
     * Three-segment header; segment 0, 1 and 2 map to currentTab and to allGroups, onlineGroups
     * and offlineGroups.
     */
    private SegmentView segmentView;

    /**
     * Every non-root outline element built so far (level 1 from showUserOutline, level 2 from
     * appendUsers); searched for children when a row expands.
     */
    public List<OutlineElement> userOutlines = new ArrayList<OutlineElement>();
    /**
     * Rows actually shown and the adapter's backing list, in display order. Expanding inserts into
     * it and collapsing removes from it, while userOutlines keeps everything.
     */
    public List<OutlineElement> visibleOutlines = new ArrayList<OutlineElement>();

    /**
     * Filled from the map screen's markInfo result; getDevice prefers it once it has entries.
     */
    PathMap selectedDeviceMark = new PathMap();
    private ListView userListView;
    private OutlineAdapter outlineAdapter;
    private UserService apiRequest;
    private User userInfo;
    private LinearLayout carInfoLayout;
    private View separatorView;

    /**
     * Returns the device last reported back by the map screen, else the first record of deviceList
     * (a group record with its Item list), else null when nothing has loaded.
     */
    public PathMap getDevice() {
        if (selectedDeviceMark != null && selectedDeviceMark.size() > 0) {
            return selectedDeviceMark;
        } else if (deviceList.size() > 0) {
            return deviceList.get(0);
        }
        return null;
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        deviceListView = (DiyExpandableListView) rootView.findViewById(R.id.device_lv_list);
        // Removes the default indicator so only the group layout draws the row.
        deviceListView.setGroupIndicator(null);


        userListView = (ListView) rootView.findViewById(R.id.user_list);

        //car list head
        segmentView = (SegmentView) rootView.findViewById(R.id.segmentview);
        segmentView.setOnViewClickListener(this);

        searchEditText = (EditText) rootView.findViewById(R.id.et_search);
        clearSearchButton = (ImageView) rootView.findViewById(R.id.btn_clear_search_text);
        clearSearchLayout = (LinearLayout) rootView.findViewById(R.id.layout_clear_search_text);
        titleView = (TextView) rootView.findViewById(R.id.this_text);
        clearSearchButton.setOnClickListener(this);


        deviceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Indexes the lists the adapter shows, filtered by tab and search.
                PathMap p = (PathMap) deviceAdapter.getChild(groupPosition, childPosition);
                String status = p.getString("Status");
                // LoggedOff and Arrears devices only show a toast; any other status opens a map.
                if (status.equals("LoggedOff") || status.equals("Arrears")) {
                    Toast.makeText(getActivity(), R.string.device_is_not_enabled_or_expired, Toast.LENGTH_SHORT).show();
                } else {
                    Intent mapIntent = new Intent();
                    mapIntent.putExtra("ID", p.getString("Id"));
                    // OptionLists.mapTypeIndex picks the map screen: 0 opens the Baidu map
                    // activity, any other value the Google map activity.
                    if (OptionLists.mapTypeIndex == 0) {
                        mapIntent.setClass(getActivity(), HomeBaiduMapActivity.class);
                    } else {
                        mapIntent.setClass(getActivity(), HomeGoogleMapActivity.class);
                    }
                    // Request code 101; onActivityResult reads markInfo from the result.
                    startActivityForResult(mapIntent, 101);
                }
                // Returns false, so the click is not reported as handled.
                return false;
            }
        });


        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
                // Each edit reruns the filter on the trimmed text. An empty field hides the clear
                // button and shows the current tab's lists unfiltered again.
                if (searchEditText.getText().length() > 0) {
                    clearSearchLayout.setVisibility(View.VISIBLE);
                    filterDevices(searchEditText.getText().toString().trim());
                } else {
                    clearSearchLayout.setVisibility(View.GONE);
                    if (deviceAdapter != null) {
                        deviceAdapter.setChildren(currentTab == 0 ? allGroups : currentTab == 1 ? onlineGroups : offlineGroups);
                    }
                }
            }
        });


    }

    /**
     * 展开树形节点
     *
     * @param selectedOutline
     * @param selectedParentOutline
     * @param position
     * @param items
     */
    private void expandOutlineNode(OutlineElement selectedOutline, OutlineElement selectedParentOutline, int position, List<OutlineElement> items) {
        // A null selection does nothing.
        if (selectedOutline != null) {
            selectedOutline.setExpanded(true);
            int nextLevel = selectedOutline.getLevel() + 1;
            // Children are rows whose parentId equals the selected userId, and each is inserted at
            // position + 1. All go to the same index, so they appear in reverse: children A then B
            // end up as row, B, A.
            for (OutlineElement outlineElement : items) {
                if (outlineElement.getParentId() == selectedOutline.getUserId()) {
                    // Level is set to one deeper than the tapped row, so stored children line up
                    // under it whatever level they had.
                    outlineElement.setLevel(nextLevel);
                    // Inserted children start collapsed.
                    outlineElement.setExpanded(false);
                    visibleOutlines.add(position + 1, outlineElement);
                }
            }
            outlineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps devices whose Name contains the filter, case sensitive, within the groups of the
     * current tab. Example: filter 12 with names A123 and B45 keeps only A123, and a group with no
     * match stays as an empty list so group positions keep matching.
     */
    private void filterDevices(String filter) {
        filteredGroups.clear();

        if (currentTab == 0) {
            for (int i = 0; i < allGroups.size(); i++) {
                List<PathMap> childPathMap = new ArrayList<PathMap>();
                for (int j = 0; j < allGroups.get(i).size(); j++) {
                    PathMap map = allGroups.get(i).get(j);
                    String carNo = map.getString("Name");
                    if (carNo.contains(filter)) {
                        childPathMap.add(map);
                    }
                }
                filteredGroups.add(childPathMap);
            }
        } else if (currentTab == 1) {
            for (int i = 0; i < onlineGroups.size(); i++) {
                List<PathMap> childPathMap = new ArrayList<PathMap>();
                for (int j = 0; j < onlineGroups.get(i).size(); j++) {
                    PathMap map = onlineGroups.get(i).get(j);
                    String carNo = map.getString("Name");
                    if (carNo.contains(filter)) {
                        childPathMap.add(map);
                    }
                }
                filteredGroups.add(childPathMap);
            }
        } else if (currentTab == 2) {
            for (int i = 0; i < offlineGroups.size(); i++) {
                List<PathMap> childPathMap = new ArrayList<PathMap>();
                for (int j = 0; j < offlineGroups.get(i).size(); j++) {
                    PathMap map = offlineGroups.get(i).get(j);
                    String carNo = map.getString("Name");
                    if (carNo.contains(filter)) {
                        childPathMap.add(map);
                    }
                }
                filteredGroups.add(childPathMap);
            }
        }

        // The adapter is only changed when at least one group list exists; with no groups it keeps
        // showing what it had.
        if (deviceAdapter != null) {
            if (filteredGroups.size() > 0) {
                deviceAdapter.setChildren(filteredGroups);
            }
        }
    }

    /**
     * Clears the cache and refills it only when the request was for the session user; a request
     * for any other account leaves it empty. userId must be numeric, as Integer.valueOf throws
     * otherwise.
     */
    private void cacheUserDevices(String userId, PathMap devices) {
        cachedDevices.clear();
        if (Integer.valueOf(userId) == userInfo.userId) {
            cachedDevices.addAll(devices.getList("Item", PathMap.class));
        }
    }


    /**
     * Empties the search box, which shows the tab being left unfiltered, then shows the given tab
     * lists.
     */
    private void updateFilteredGroups(List<List<PathMap>> items) {
        searchEditText.setText("");
        if (deviceAdapter != null) {
            deviceAdapter.setChildren(items);
        }
    }

    /**
     * Rebuilds allGroups, onlineGroups and offlineGroups from deviceList and recounts. A device
     * with status Move or Stop goes to onlineGroups and is counted in onlineCount; any other
     * status goes to offlineGroups and offlineCount. All three keep the group order of deviceList.
     */
    private void countDevices() {
        onlineGroups.clear();
        offlineGroups.clear();
        allGroups.clear();
        totalCount = 0;
        onlineCount = 0;
        offlineCount = 0;
        // Any exception while reading records is printed, leaving the lists and counts as far as
        // they got.
        try {
            for (int i = 0; i < deviceList.size(); i++) {
                allGroups.add(deviceList.get(i).getList("Item", PathMap.class));
            }
            for (int i = 0; i < allGroups.size(); i++) {
                totalCount += allGroups.get(i).size();
                List<PathMap> onlineMaps = new ArrayList<PathMap>();
                List<PathMap> offlineMaps = new ArrayList<PathMap>();
                for (int j = 0; j < allGroups.get(i).size(); j++) {
                    PathMap map = allGroups.get(i).get(j);
                    String status = map.getString("Status");
                    if (status.equals("Move") || status.equals("Stop")) {
                        onlineMaps.add(map);
                    } else {
                        offlineMaps.add(map);
                    }
                }
                onlineCount += onlineMaps.size();
                offlineCount += offlineMaps.size();
                onlineGroups.add(onlineMaps);
                offlineGroups.add(offlineMaps);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * False between onPause and onResume; device responses and the timed refresh are ignored while
     * false.
     */
    private boolean isResumed = true;


    /**
     * An empty or null id requests the session user's devices; whichever id is sent is kept in
     * currentUserId for the refresh.
     */
    private void loadDevices(String objectId) {
        final PathMap request = new PathMap();
        User user = SessionStore.loadUser();
        if (TextUtils.isEmpty(objectId)) {
            request.put("UserId", user.userId);
            currentUserId = "" + user.userId;
        } else {
            request.put("UserId", objectId);
            currentUserId = objectId;

        }
        request.put("Token", user.token);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(PathMap response) {
                // Responses that arrive while paused are dropped.
                if (isResumed) {
                    //解析数据
                    List<PathMap> maps = response.getList("Item", PathMap.class);
                    // An empty or missing Item list sends no message, so the shown list and counts
                    // stay as before.
                    if (maps != null && !maps.isEmpty()) {
                        deviceList.clear();
                        deviceList.addAll(maps);

                        // The UserId read back is the one put into the request, and it decides
                        // whether the result is cached.
                        cacheUserDevices(request.getString("UserId"), response);

                        handler.sendEmptyMessage(GET_DEVICE_LIST_SUCC);
                    }
                }
            }

            @Override
            public void onError(PathMap response) {
                handler.sendEmptyMessage(GET_LIST_FAIL);
            }
        };
        // Tagged with TAG so onStop can cancel it.
        httpRequest.getDevicesList(request, callback, TAG, getActivity());
    }


    /**
     * Adds children of a tapped row as level-2 elements, then shows them under that row through
     * expandOutlineNode, using the row and position the tap saved.
     */
    private void appendUsers(List<PathMap> userList) {
        if (userList != null && !userList.isEmpty()) {
            // Reverses allUsers in place; the elements built here come from userList, not
            // allUsers.
            Collections.reverse(allUsers);
            boolean hasChild;
            // A UserCount of 0 marks a user with no children, so its row cannot expand.
            for (int i = 0; i < userList.size(); i++) {
                //判断是否有子用户
                hasChild = !(userList.get(i).getString("UserCount").equals("0"));
                //判断用户是否已存在
                boolean exists = false;
                for (OutlineElement outline : userOutlines) {
                    if (outline.getUserId() == userList.get(i).getInt("UserID")) {
                        exists = true;
                    }
                }
                if (!exists) {
                    //添加子列表
                    OutlineElement element = new OutlineElement(userList.get(i).getString("UserName"), true, hasChild, 2, false,
                            userList.get(i).getInt("UserID"),
                            userList.get(i).getInt("ParentID"), userList.get(i));
                    // Stored in userOutlines only; expandOutlineNode puts it on screen.
                    userOutlines.add(element);

                }
            }
            expandOutlineNode(selectedOutline, selectedParentOutline, selectedPosition, userOutlines);
        }
    }


    /**
     * Rebuilds the tree from scratch: the parent account as the level-0 row, then one collapsed
     * level-1 row per user in allUsers. Does nothing until the parent account has arrived.
     */
    private void showUserOutline() {
        if (parentUser != null) {
            OutlineElement parentOutline = new OutlineElement(
                    parentUser.getString("UserName"),
                    false, true,
                    0, true,
                    parentUser.getInt("UserID"),
                    parentUser.getInt("ParentID"),
                    parentUser);
            // Visible rows are reset, so any expanded children disappear.
            visibleOutlines.clear();
            visibleOutlines.add(parentOutline);
            // Reversed in place before the rows are built, so the rows follow the reversed order
            // and each call flips the stored order again.
            Collections.reverse(allUsers);
            userOutlines.clear();
            boolean hasChild;
            for (PathMap user : allUsers) {
                //判断是否有子用户
                hasChild = !(user.getString("UserCount").equals("0"));
                //添加主列表
                OutlineElement element = new OutlineElement(user.getString("UserName"), true, hasChild, 1, false,
                        user.getInt("UserID"),
                        user.getInt("ParentID"),
                        user);
                userOutlines.add(element);
            }
            visibleOutlines.addAll(userOutlines);

            // The first call creates and binds the adapter on visibleOutlines; later calls only
            // invalidate it, since the same list was refilled.
            if (outlineAdapter == null) {
                outlineAdapter = new OutlineAdapter(getActivity(), R.layout.outline, visibleOutlines);
                userListView.setAdapter(outlineAdapter);
            } else {
                outlineAdapter.notifyDataSetInvalidated();
            }

            // If the adapter kept a selection, its stored text (the title from the last tap) is
            // shown again and the users under that row's parent are reloaded. Otherwise the title
            // shows the account name with DeviceCount/AllDeviceCount from the parent record.
            if (outlineAdapter != null && outlineAdapter.persistSelection() != -1) {
                if (!TextUtils.isEmpty(outlineAdapter.getSelectedId())) {
                    titleView.setText(outlineAdapter.getSelectedId());
                    loadUsers(outlineAdapter.getSelectedItem().getParentId() + "");
                }
            } else if (parentUser != null) {
                String allDevice = parentUser.getString("AllDeviceCount");
                String deviceCount = parentUser.getString("DeviceCount");
                titleView.setText(getString(R.string.account) + ":" + userInfo.username + "(" + deviceCount + "/" + allDevice + ")");
            }
        }
    }

    /**
     * Requests one level of the user tree. With no id the session's status value is sent as
     * UserId, otherwise the given id. Only users whose UserID is not yet in allUsers are kept,
     * added to allUsers and posted with the id in the bundle so handler knows which case it was.
     */
    private void loadUsers(final String objectId) {
        PathMap pm = new PathMap();
        userInfo = SessionStore.loadUser();
        if (TextUtils.isEmpty(objectId)) {
            pm.put("UserId", userInfo.status);
        } else {
            pm.put("UserId", objectId);
        }
        pm.put("LoginID", userInfo.loginName);
        pm.put("Token", userInfo.token);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(PathMap response) {
                newUsers.clear();
                List<PathMap> maps = response.getList("Item", PathMap.class);
                // An empty response posts nothing, so handler never runs for it.
                if (maps != null && !maps.isEmpty()) {
                    boolean exist;
                    for (PathMap map : maps) {
                        exist = false;
                        int userId = map.getInt("UserID");
                        // Linear scan of allUsers for each returned user.
                        for (PathMap u : allUsers) {
                            int id = u.getInt("UserID");
                            if (userId == id) {
                                exist = true;
                                break;
                            }
                        }
                        if (!exist) {
                            newUsers.add(map);
                        }
                    }
                    allUsers.addAll(newUsers);

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("id", objectId);
                    msg.setData(bundle);
                    msg.what = GET_CHILD_USER_LIST_SUCC;
                    msg.obj = newUsers;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(PathMap response) {
                handler.sendEmptyMessage(GET_USER_LIST_FAIL);
            }
        };
        // Tagged with TAG so onStop cancels it.
        apiRequest.getUserTree(pm, callback, TAG);
    }

    /**
     * Handles taps on tree rows: loads devices for the tapped account, expands or collapses it if
     * it has children, and writes the title and the selection into the adapter.
     */
    private void setupOutlineClick() {
        userListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                selectedOutline = (OutlineElement) adapterView.getItemAtPosition(position);
                // Saved for appendUsers, which inserts children arriving later under this
                // position.
                selectedPosition = position;
                if (selectedOutline.hasChild()) {
                    if (selectedOutline.getLevel() == 0) {
                        // The root row reuses the session user's cached devices when there are
                        // any, instead of requesting them.
                        if (cachedDevices.size() > 0) {
                            deviceList.clear();
                            deviceList.addAll(cachedDevices);
                            handler.sendEmptyMessage(GET_DEVICE_LIST_SUCC);
                        } else {
                            loadDevices(selectedOutline.getUserId() + "");
                        }
                    } else {
                        loadDevices(selectedOutline.getUserId() + "");
                    }

                    if (!selectedOutline.isExpanded()) {
                        // Child users are only requested for rows below the root; the root's
                        // children came from the first loadUsers.
                        if (selectedOutline.getLevel() != 0) {
                            for (int j = 0; j < userOutlines.size(); j++) {
                                if (userOutlines.get(j).getParentId() == selectedOutline.getUserId()) {
                                    outlineExpanding = true;
                                } else {
                                    outlineExpanding = false;
                                }
                            }
                            if (!outlineExpanding) {
                                loadUsers(selectedOutline.getUserId() + "");
                            }
                        }

                        // Expands at once with what userOutlines already holds; children fetched
                        // by loadUsers are added later by appendUsers.
                        expandOutlineNode(selectedOutline, selectedParentOutline, position, userOutlines);

                    } else {
                        selectedOutline.setExpanded(false);
                        selectedParentOutline = selectedOutline;
                        List<OutlineElement> tobeMinused = new ArrayList<OutlineElement>();
                        // Removes following rows while they are deeper than the tapped row.
                        // Example: tapping a level-1 row at position 2, with level-2 rows at 3 and
                        // 4 and a level-1 row at 5, removes rows 3 and 4.
                        for (int i = position + 1; i < visibleOutlines.size(); i++) {
                            if (selectedParentOutline.getLevel() < visibleOutlines.get(i).getLevel()) {

                                tobeMinused.add(visibleOutlines.get(i));

                            } else break;
                        }
                        visibleOutlines.removeAll(tobeMinused);
                        outlineAdapter.notifyDataSetChanged();
                    }
                } else {
                    loadDevices(selectedOutline.getUserId() + "");
                }
                // The title adds DeviceCount/AllDeviceCount from the row's record when the row has
                // one.
                if (selectedOutline.getPathMaps() != null) {
                    String allDevice = selectedOutline.getPathMaps().getString("AllDeviceCount");
                    String deviceCount = selectedOutline.getPathMaps().getString("DeviceCount");
                    titleView.setText(getString(R.string.account) + ":" + selectedOutline.getTitle() + "(" + deviceCount + "/" + allDevice + ")");
                } else {
                    titleView.setText(getString(R.string.account) + ":" + selectedOutline.getTitle());
                }
                if (outlineAdapter != null) {
                    outlineAdapter.setSelectedItem(selectedOutline);
                    // The full title text is stored as the selected id; showUserOutline puts it
                    // back into the title.
                    outlineAdapter.setSelectedId(titleView.getText().toString().trim());
                }
            }
        });
    }

    /**
     * Fetches the record of the account at the top of the tree and posts the first Item; the
     * session's status value is sent as both UserId and LoginID.
     */
    private void loadParentUser() {
        PathMap pm = new PathMap();
        userInfo = SessionStore.loadUser();
        pm.put("UserId", userInfo.status);
        pm.put("LoginID", userInfo.status);
        pm.put("Token", userInfo.token);
        ResponseCallback callback = new ResponseCallback() {
            @Override
            public void onSuccess(PathMap response) {
                List<PathMap> maps = response.getList("Item", PathMap.class);
                Message msg = new Message();
                msg.what = GET_PARENT_USER_LIST_SUCC;
                // The first item is taken as the parent account.
                msg.obj = maps.get(0);
                handler.sendMessage(msg);
            }

            @Override
            public void onError(PathMap response) {
                handler.sendEmptyMessage(GET_USER_LIST_FAIL);
            }
        };
        apiRequest.getUserTree(pm, callback, TAG);
    }

    /**
     * 初始化数据
     */
    public void initData() {
        // Clients and dialog are set up before any request; the first handler message dismisses
        // the dialog.
        httpRequest = new DeviceApi();
        apiRequest = new UserService();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.show();
        loadParentUser();
        // A DeviceUtils.selectedUserId other than -1 is used as the account whose devices load first;
        // -1 loads the session user's.
        if (DeviceUtils.selectedUserId != -1) {

            loadDevices(DeviceUtils.selectedUserId + "");
        } else {
            loadDevices(null);
        }
        loadUsers(null);
        // The tree listener is set once the requests are started; rows appear only when the
        // responses arrive.
        setupOutlineClick();
    }


    /**
     * Branches on the result code, not the request code: result 101 with a markInfo map merges it
     * into selectedDeviceMark, so getDevice returns it from then on. putAll keeps earlier keys
     * unless overwritten.
     */
    @Override
    public void onActivityResult(int request, int result, Intent i) {
        switch (result) {
            case 101:
                if (i != null && i.getSerializableExtra("markInfo") != null) {
                    HashMap<String, String> mark = (HashMap<String, String>) i
                            .getSerializableExtra("markInfo");
                    selectedDeviceMark.putAll(mark);
                }
                break;

            default:
                break;
        }
        super.onActivityResult(request, result, i);
    }

    /**
     * The clear button restores the current tab's full lists and empties the search box.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_clear_search_text:
                if (currentTab == 0) {
                    updateFilteredGroups(allGroups);
                } else if (currentTab == 1) {
                    updateFilteredGroups(onlineGroups);
                } else if (currentTab == 2) {
                    updateFilteredGroups(offlineGroups);
                }

                // updateFilteredGroups has already emptied the field; the clear layout is also
                // hidden here directly.
                searchEditText.setText("");
                clearSearchLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initViews needs rootView, and the separator listener below needs the views found there.
        rootView = inflater.inflate(R.layout.activity_car_list, container, false);
        initViews();
        separatorView = rootView.findViewById(R.id.v_seperator);
        carInfoLayout = (LinearLayout) rootView.findViewById(R.id.car_info_linear);
        separatorView.setOnTouchListener(this);
        // get the screen window size
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        // Lower clamp for the dragged separator, 50 pixels above the display bottom.
        screenHeight = dm.heightPixels - 50;
        availableHeight = DeviceUtils.getScreenHeight(getActivity());
        // Requests start on every view creation.
        initData();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropped with the fragment; a new instance refills it from its first load of the session
        // user's devices.
        cachedDevices.clear();
    }

    @Override
    public void onPause() {
        // Turns device responses and the refresh runnable into no-ops until resumed.
        isResumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();
        // Posts one refresh ten seconds after each resume; the runnable does not repost itself.
        handler.postDelayed(refreshRunnable, 10000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels requests tagged TAG through the application object, then drops the queued
        // refresh.
        TeldariaApplicaiton.getInstance().cancelAll(TAG);
        if (handler != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Reloads devices for currentUserId, the last account requested.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isResumed) {
                loadDevices(currentUserId);
            }
        }
    };

    /**
     * Drags the separator vertically to resize the user tree against the device list. Moves shift
     * the separator, the car info layout and the device list by each step; releasing fixes the
     * tree height at the separator's top.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            // The fixed start point and the moving reference both begin at the touch point.
            case MotionEvent.ACTION_DOWN: {
                touchStartX = (int) event.getRawX();
                touchStartY = (int) event.getRawY();
                dragStartX = touchStartX;
                dragStartY = touchStartY;
                break;
            }
            // A release at the starting raw Y counts as a tap, not a drag, and is consumed with
            // nothing resized.
            case MotionEvent.ACTION_UP: {
                // 未发生纵向拖动时消费该事件
                if (touchStartY == (int) event.getRawY()) {
                    return true;
                }
                // Applies only if more than 400 pixels remain below newTop plus 100. Example: with
                // availableHeight 1920, a top of 1400 leaves 420 and resizes; a top of 1450 leaves
                // 370 and is ignored.
                if (newTop > 0) {
                    //判断剩余空间大小是否满足
                    if (availableHeight - (newTop + 100) > 400) {

                        LinearLayout.LayoutParams temp = new LinearLayout.LayoutParams(userListView.getLayoutParams());
                        // The tree's height becomes the separator's top, so the tree fills the
                        // space above it.
                        temp.height = newTop;
                        userListView.setLayoutParams(temp);
                        // dragDeltaY here is the last move step, since dragStartY is reset after
                        // each applied step.
                        deviceListView.setCustomBounds(true, deviceListView.getTop() + dragDeltaY, deviceListView.getBottom() + dragDeltaY);
                    }
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Offsets are taken from the reference point, which moves after each applied step,
                // so each move adds only the increment.
                int dragOffsetX = (int) event.getRawX() - dragStartX;
                dragDeltaY = (int) event.getRawY() - dragStartY;
                newLeft = v.getLeft() + dragOffsetX;
                newTop = v.getTop() + dragDeltaY;
                newRight = v.getRight() + dragOffsetX;
                newBottom = v.getBottom() + dragDeltaY;
                // Clamps keep the view inside 0..screenWidth and 0..screenHeight without changing
                // its size. Example: width 1080, screenWidth 1080 and a 30-pixel drag to the right
                // give 30..1110, clamped back to 0..1080.
                if (newLeft < 0) {
                    newLeft = 0;
                    newRight = newLeft + v.getWidth();
                }
                if (newRight > screenWidth) {
                    newRight = screenWidth;
                    newLeft = newRight - v.getWidth();
                }
                if (newTop < 0) {
                    newTop = 0;
                    newBottom = newTop + v.getHeight();
                }
                if (newBottom > screenHeight) {
                    newBottom = screenHeight;
                    newTop = newBottom - v.getHeight();
                }

                if (newTop > 0) {
                    // Same space limit as on release.
                    if (availableHeight - (newTop + 100) > 400) {

                        // The separator, info layout and device list move together by the same
                        // vertical step.
                        v.layout(newLeft, newTop, newRight, newBottom);
                        carInfoLayout.layout(carInfoLayout.getLeft(), carInfoLayout.getTop() + dragDeltaY,
                                carInfoLayout.getRight(),
                                carInfoLayout.getBottom() + dragDeltaY);
                        deviceListView.layout(deviceListView.getLeft(), deviceListView.getTop() + dragDeltaY,
                                deviceListView.getRight(),
                                deviceListView.getBottom() + dragDeltaY);

                        // The reference is reset only when the step was applied, so a rejected
                        // step adds into the next one.
                        dragStartX = (int) event.getRawX();
                        dragStartY = (int) event.getRawY();
                    }

                }
                break;
            }
            default:
                break;
        }
        // Down and move events return false, so the touch is not marked consumed.
        return false;
    }

    /**
     * Segment taps switch the device list to that tab's lists and clear the search; ids other than
     * 0, 1 and 2 change nothing.
     */
    @Override
    public void onViewClick(View view, int id) {
        switch (id) {
            case 0:
                updateFilteredGroups(allGroups);
                currentTab = 0;
                break;
            case 1:
                updateFilteredGroups(onlineGroups);
                currentTab = 1;
                break;
            case 2:
                updateFilteredGroups(offlineGroups);
                currentTab = 2;
                break;
        }
    }
}
