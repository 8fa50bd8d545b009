/*
 * Runs the home screen: a drawer layout whose side menu scales in, and a content area that holds
 * either a Baidu map fragment, a Google map fragment or a device list fragment. Each resume
 * rebuilds the menu and reads the saved home page choice into homePageIndex. It then calls
 * showPage(0), which hides currentFragment and adds or shows the chosen fragment, so each fragment
 * is created once and reused. OptionLists.mapTypeIndex picks the map kind and homePageIndex picks
 * map or list; the toolbar buttons and onActivityResult branch on these same two values. One
 * Handler serves both the push alias retry and the two-second back-press exit window.
 */
package com.teldaria.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.teldaria.TeldariaApplicaiton;
import com.teldaria.OptionLists;
import com.teldaria.R;
import com.teldaria.config.account.SessionStore;
import com.teldaria.bean.MenuInfos;
import com.teldaria.model.User;
import com.teldaria.ui.adapter.MenuAdapter;
import com.teldaria.util.DeviceUtils;
import com.teldaria.util.PrefsHelper;
import com.teldaria.widget.AlertDialog;
import com.teldaria.widget.MenuIconDrawable;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 首页
 */
public class HomeActivity2 extends MainBaseActivitty implements AdapterView.OnItemClickListener,
        GoogleMapBaseFragment.GoogleLeftTouchCallback, HomeBaiduMapFragment.LeftTouchListener
{
    /**
     * Message code for the handler; msg.obj carries the alias string to register with JPush.
     */
    private static final int MSG_SET_ALIAS = 1001;

    @ViewInject(R.id.drawer_layout)
    private   DrawerLayout    drawerLayout;
    @ViewInject(R.id.left)
    private   LinearLayout    leftLayout;
    @ViewInject(R.id.lv_menu1)
    private   ListView        menuList;
    @ViewInject(R.id.img_icon_back)
    private   ImageView       backIcon;
    @ViewInject(R.id.tv_username)
    private   TextView        usernameView;
    @ViewInject(R.id.tv_account)
    private   TextView        accountView;

    /**
     * Drawn in backIcon; its progress follows the drawer slide offset frame by frame.
     */
    private   MenuIconDrawable menuIcon;
    /**
     * Last slide offset seen in onDrawerSlide, from 0 when closed to 1 when fully open.
     */
    private   float             slideOffset;
    /**
     * Set true only at an offset of 0.005 or less and false only at 0.995 or more; between them it
     * keeps its last value.
     */
    private   boolean           drawerClosed;
    private   String[]          menuNames;
    private   List<MenuInfos>   menuItems;
    private   MenuAdapter       menuAdapter;
    /**
     * A new transaction is begun on each showPage call and committed at its end.
     */
    private   FragmentTransaction fragmentTransaction;

    /**
     * Fragment now visible in fl_content, or null before the first showPage; hideCurrentFragment
     * hides it before another is shown.
     */
    private   Fragment            currentFragment;
    private   HomeBaiduMapFragment baiduMapFragment;
    private   GoogleMapBaseFragment  googleMapFragment;

    private   String     homePageName;
    
    //0=监控主页;1=列表主页;
    private   int               homePageIndex=0;

    private   DeviceListFragment deviceListFragment;
    /**
     * True during the two seconds after a first back press; cleared by exitResetTask or by the
     * second press.
     */
    private  boolean exitPending;

    /** 处理别名设置回调的Handler */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            switch (msg.what)
            {
                case MSG_SET_ALIAS:
                    Log.d(TAG, "Set alias in handler.");
                    // Registers the alias in msg.obj with aliasCallback as the listener. A
                    // timed-out attempt re-enters this path through that callback, and logout
                    // sends an empty string here.
                    JPushInterface.setAliasAndTags(getApplicationContext(), (String) msg.obj, null, aliasCallback);
                    break;

                default:
                    Log.e(TAG, "Unhandled msg - " + msg.what);
            }
        }
    };

    /** 设置别名回调方法实现 */
    private final TagAliasCallback aliasCallback = new TagAliasCallback()
    {
        @Override
        public void gotResult(int code, String alias, Set<String> tags)
        {
            switch (code)
            {
                // Code 0 is only logged; nothing else changes.
                case 0:
                    Log.e(TAG, "Set tag and alias success");
                    break;

                // Code 6002 is handled as a timeout, as the log text says.
                case 6002:
                    Log.e(TAG, "Failed to set alias and tags due to timeout. Try again after 60s.");
                    // Retries only when the network is up, posting the same alias 60000 ms later,
                    // so the retry repeats as long as timeouts continue. With no network the alias
                    // is dropped.
                    if (DeviceUtils.isNetworkAvailable(getApplicationContext()))
                        handler.sendMessageDelayed(handler.obtainMessage(MSG_SET_ALIAS, alias), 1000 * 60);
                    else
                        Log.e(TAG, "No network");
                    break;

                // Every other code is only logged, with no retry.
                default:
                    Log.e(TAG, "Failed with errorCode = " + code);
            }
        }
    };

    /**
     * Posted 2000 ms after the first back press, so a later press again only warns instead of
     * exiting.
     */
    private final  Runnable exitResetTask = new Runnable()
    {
        @Override
        public void run()
        {
            exitPending = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        bar.hide();
        // Uses drawerLayout and backIcon, so these injected views must already be bound when this
        // runs.
        initActionBar();
    }

    /**
     * 初始化ActionBar
     */
    private void initActionBar()
    {
        Resources res = getResources();
        menuIcon = new MenuIconDrawable(res);
        menuIcon.setColor(res.getColor(R.color.color_FFFFFF));
        backIcon.setImageDrawable(menuIcon);
        // Starts locked closed, so an edge swipe can't open the drawer. It unlocks when the drawer
        // opens or when a map fragment reports a swipe.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener()
        {

            @Override
            public void onDrawerClosed(View arg0)
            {
                // Locks again on close, so the next opening must come from the title button or a
                // map swipe callback.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.START);
            }

            @Override
            public void onDrawerOpened(View arg0)
            {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
            }

            @Override
            public void onDrawerSlide(View drawer, float v)
            {
                View mContent = drawerLayout.getChildAt(0);

                // inv counts down from 1 to 0 as the drawer opens. outScale is 1.0 when closed,
                // 0.9 at v=0.5 and 0.8 when fully open.
                float inv = 1 - v;
                float outScale = 0.8f + inv * 0.2f;

                if (drawer.getId() == R.id.left)
                {
                    // While the left drawer moves, the info window or popup of whichever map
                    // fragment is visible is hidden.
                    if (currentFragment != null && currentFragment == baiduMapFragment)
                    {
                        if (baiduMapFragment != null && baiduMapFragment.bMap != null)
                            baiduMapFragment.bMap.hideInfoWindow();
                    }
                    else
                    {
                        if (googleMapFragment != null && currentFragment != null
                                && currentFragment == googleMapFragment)
                            googleMapFragment.hideInfoPopup();
                    }

                    // Drawer scale runs from 0.7 when closed to 1.0 when open. The same variable
                    // is then reused for alpha, from 0.6 to 1.0; at v=0.5 the scale is 0.85 and
                    // the alpha 0.8.
                    float scale = 1.0f - (0.30f * inv);
                    ViewHelper.setScaleX(drawer, scale);
                    ViewHelper.setScaleY(drawer, scale);
                    scale = 0.6f + 0.4f * (1 - inv);
                    ViewHelper.setAlpha(drawer, scale);
                    // Content shifts right by the drawer width times v. Its pivot is at the left
                    // edge, halfway down, so it shrinks toward that point as the drawer slides in.
                    ViewHelper.setTranslationX(mContent, drawer.getMeasuredWidth() * (1 - inv));
                    ViewHelper.setPivotX(mContent, 0);
                    ViewHelper.setPivotY(mContent, mContent.getMeasuredHeight() / 2);
                    mContent.invalidate();
                    ViewHelper.setScaleX(mContent, outScale);
                    ViewHelper.setScaleY(mContent, outScale);
                }
                slideOffset = v;

                // The thresholds switch the icon's closed state only near the two ends, so small
                // movements in between don't flip it.
                if (v >= 0.995)
                {
                    drawerClosed = false;
                    menuIcon.setClosed(drawerClosed);
                }
                else
                    if (v <= 0.005)
                    {
                        drawerClosed = true;
                        menuIcon.setClosed(drawerClosed);
                    }

                // Progress uses the raw offset, so the icon animates smoothly between the two
                // closed-state switches.
                menuIcon.setProgress(slideOffset);

                drawerLayout.setScrimColor(Color.TRANSPARENT); // 左侧菜单划开的时不让覆盖灰色背景
            }

            @Override
            public void onDrawerStateChanged(int stateCode)
            {
            }
        });

    }

    @OnClick({R.id.linear_exit_text, R.id.linear_set_text, R.id.ll_title_back,R.id.alert,R.id.fresh,R.id.devices })
    public void onClick(View v)
    {
        Intent intent;
        switch (v.getId())
        {
            case R.id.ll_title_back:
                drawerLayout.getWindowVisibility();

                // Toggles by visibility rather than by full openness, so a partly open drawer is
                // closed.
                if (drawerLayout.isDrawerVisible(Gravity.START))
                {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                else
                {
                    drawerLayout.openDrawer(Gravity.START);
                }
               
                break;
            case R.id.devices:
            	intent = new Intent();
            	// In map mode this opens DeviceListActivity with request code 100, whose result
            	// onActivityResult applies. In list mode it opens the map activity that matches
            	// mapTypeIndex, with ID "0".
            	if(homePageIndex==0){
            		intent.setClass(this, DeviceListActivity.class);
                    startActivityForResult(intent, 100);
            	}else if(homePageIndex==1){

            	    if (OptionLists.mapTypeIndex == 0)
                        intent.setClass(this, HomeBaiduMapActivity.class);
                    else
                        intent.setClass(this, HomeGoogleMapActivity.class);
                    intent.putExtra("ID","0");
                    startActivity(intent); 
            		
            	}
            	
            
            	break;
            case R.id.fresh:
            	// Reloads whatever the home page shows. Map fragments get initData(true).
            	if(homePageIndex==0){
            		if (OptionLists.mapTypeIndex == 0)
                    {
                        if (baiduMapFragment!=null)
                            baiduMapFragment.initData(true);
                    }
                    else
                    {
                        if (googleMapFragment!=null)
                            googleMapFragment.initData(true);
                    }
            		
            	}else if(homePageIndex==1){
            	    //清除列表，重新刷新数据
            	    if(deviceListFragment!=null){
            	        // The four collections are cleared before initData, so the reloaded data
            	        // doesn't add to the old entries.
            	        deviceListFragment.allUsers.clear();
                        deviceListFragment.newUsers.clear();
                        deviceListFragment.userOutlines.clear();
                        deviceListFragment.visibleOutlines.clear();
                        deviceListFragment.initData();
                    }
            		
            		
            	}
            	break;
            case R.id.alert:
                
                openMessageCenter();
                break;
            case R.id.linear_exit_text:
                new AlertDialog(HomeActivity2.this).build().setTitle(getString(R.string.text_confirm_to_cancel))
                        .setPositiveButton(getString(R.string.sure), new View.OnClickListener() {
     
                            @Override
                            public void onClick(View arg0)
                            {
                                // 注销设备相关信息
                                handler.sendMessage(handler.obtainMessage(MSG_SET_ALIAS, ""));
                            	
                                // The session is cleared first. saveUserSettings then keeps only
                                // USERNAME and _KEY_MAP before the login screen replaces this
                                // activity.
                                SessionStore.clearUser();
                                saveUserSettings();
                                startActivity(new Intent(HomeActivity2.this, LoginActivity.class));
                                finish();
                            }
                        }).setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {

                            @Override
                            public void onClick(View arg0)
                            {
                            }
                        }).show();
                break;
            case R.id.linear_set_text:
                Intent setIntent = new Intent(this, SettingActivity2.class);
                startActivity(setIntent);
                
                break;
            default:
                break;
        }
    }

    /**
     * Only pageIdx 0 selects content. Any other value just hides the current fragment, closes the
     * drawer and commits.
     */
    private void showPage(int pageIdx)
    {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        // Hiding first means fragments created earlier stay added but hidden when homePageIndex or
        // mapTypeIndex changes.
        hideCurrentFragment(fragmentTransaction);

        switch (pageIdx)
        {

            case 0:
                if (homePageIndex == 0)
                {
                    if (OptionLists.mapTypeIndex == 0)
                    {
                        // Created only on first use; after that, show() makes the same instance
                        // visible again.
                        if (baiduMapFragment == null)
                        {
                            baiduMapFragment = HomeBaiduMapFragment.getInstance(this);
                            fragmentTransaction.add(R.id.fl_content, baiduMapFragment);
                        }
                        else
                        {
                            fragmentTransaction.show(baiduMapFragment);
                        }

                            currentFragment = baiduMapFragment;
                           
                    }
                    else
                    {
                        if (googleMapFragment == null)
                        {
                            googleMapFragment = GoogleMapBaseFragment.getInstance(this);
                            fragmentTransaction.add(R.id.fl_content, googleMapFragment);
                        }
                        else
                            fragmentTransaction.show(googleMapFragment);
                        currentFragment = googleMapFragment;                        
                    }

                }
                else if (homePageIndex == 1)
                {
                    
                    if (deviceListFragment == null)
                    {
                        deviceListFragment = new DeviceListFragment();
                        fragmentTransaction.add(R.id.fl_content, deviceListFragment);
                    }
                    else
                    {
                        fragmentTransaction.show(deviceListFragment);
                    }
                    currentFragment = deviceListFragment;
                }

                break;
            default:
                break;
        }
        // Closes the drawer if it is open, so the content is visible after a page switch.
        if (drawerLayout.isDrawerOpen(leftLayout))
        {
            drawerLayout.closeDrawer(leftLayout);
        }
        // commitAllowingStateLoss lets the commit go through even after the activity state has
        // been saved.
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void hideCurrentFragment(FragmentTransaction transation)
    {
        if (currentFragment != null)
            transation.hide(currentFragment);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // loadHomePage must run before showPage, which reads homePageIndex. Because this runs on
        // every resume, a changed saved home page setting is picked up on return.
        initMenu();
        loadHomePage();
        showPage(0);
    }

    /**
     * 初始化左边栏的动态信息
     */
    private void initMenu()
    {
        if (OptionLists.mapTypeIndex == 0)
            menuNames = getResources().getStringArray(R.array.left_mune_name1);
        else
            menuNames = getResources().getStringArray(R.array.left_mune_name1);
        // Menu items carry only a name taken from the string array. The list and adapter are
        // rebuilt on each resume.
        menuItems = new ArrayList<MenuInfos>();
        for (int i = 0; i < menuNames.length; i++)
        {
            MenuInfos menuItem = new MenuInfos();
            menuItem.setLabel(menuNames[i]);
            menuItems.add(menuItem);
        }
        menuAdapter = new MenuAdapter(this, menuItems);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);

        String account = PrefsHelper.getString(this, "USERNAME", "");
        // The user loaded here must be non-null, since its loginName fills the account line.
        User user = SessionStore.loadUser();
        usernameView.setText(account);
        accountView.setText(getString(R.string.account) + ":" + user.loginName);
    }

    /**
     * 保存用户的配置信息
     */
    private void saveUserSettings()
    {
        // Both values are read before clear, then written back with putString, so they outlive
        // the clear.
        String account = PrefsHelper.getString(this, "USERNAME", "");
        String map = PrefsHelper.getString(this, "_KEY_MAP", getString(R.string.text_baidu_map));

        PrefsHelper.clear();
        PrefsHelper.putString(this, "USERNAME", account);
        PrefsHelper.putString(this, "_KEY_MAP", map);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.home_activity;
    }

    /**
     * 展示设置的首页信息，默认显示车辆定位监控
     */
    private void loadHomePage(){
    	 // The monitoring page is the default. If the saved name matches neither string,
    	 // homePageIndex keeps its earlier value, which starts at 0.
    	 homePageName = PrefsHelper.getString(context,
                 "_KEY_SELECT_HOME_PAGE", getString(R.string.text_monitoring_page));
    	 if(homePageName.equals(getString(R.string.text_monitoring_page)))
    		 homePageIndex=0;
    	 else if(homePageName.equals(getString(R.string.text_car_list)))
    		 homePageIndex=1;
    	 
    }
    /**
     * 打开消息中心
     */
    private void openMessageCenter()
    {
        Intent intent = new Intent();
        intent.setClass(this, MessageCenterActivity.class);
        // The message center gets ISREQUEST set to 1, the same extra sent by the first menu item.
        intent.putExtra("ISREQUEST", 1);
        startActivity(intent);
    }		
    
	@Override
    protected String getDiyTitle()
    {
		// Returns null, so no custom title is supplied.
		return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Returning true for the back key consumes it, so back never closes the screen directly.
        boolean ret = true;

        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (!exitPending)
            {
                exitPending = true;
                Toast.makeText(HomeActivity2.this, R.string.info_double_exit_app, Toast.LENGTH_SHORT).show();
                // For example, a press at t and another before t+2000 ms exits. After 2000 ms
                // exitResetTask clears the flag and the next press only warns again.
                handler.postDelayed(exitResetTask, 2000);
            }
            else
            {
                exitPending = false;
                // The pending reset is removed so it can't run after finishing; the application's
                // activitiesStarted count is then set to 0.
                handler.removeCallbacks(exitResetTask);
                finish();
                TeldariaApplicaiton.getInstance().activitiesStarted = 0;
            }
        }
        else
            ret = super.onKeyDown(keyCode, event);

        return ret;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id)
    {
        Intent intent = new Intent();
        // Only positions 0 and 1 open screens, the message center and statistics with PAGEFLAG 5;
        // any other menu row does nothing.
        switch (position)
        {
            case 0:
                intent.setClass(HomeActivity2.this, MessageCenterActivity.class);
                intent.putExtra("ISREQUEST", 1);
                startActivity(intent);
                break;
            case 1:
                intent.setClass(HomeActivity2.this, DeviceStatisticalInfoActivity.class);
                intent.putExtra("PAGEFLAG", 5);
                startActivity(intent);
                break;
            default:
                break;
        }

    }

	@Override
	public void LeftOnTouch(float x1, float x2)
	{
		// x1 开始滑动的坐标点
		// x2 停止滑动的坐标点
		if ((x1 - x2) > 8)
		{
			drawerLayout.closeDrawer(Gravity.START);
			Log.e(TAG, "向左滑动");
		}
		if ((x2 - x1) > 8)
		{
			drawerLayout.openDrawer(Gravity.START);
			Log.e(TAG, "向右滑动");
		}
		// Unlocks whatever the distance, so the user can then drag the drawer by hand.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
	}   

	/**
	 * Same rule as LeftOnTouch, reached from the Google map fragment: more than 8 either way
	 * closes or opens, and the drawer is always unlocked.
	 */
	@Override
	public void googleLeftOnTouch(float x1, float x2)
	{
		// x1 开始滑动的坐标点
		// x2 停止滑动的坐标点
		if ((x1 - x2) > 8)
		{
			drawerLayout.closeDrawer(Gravity.START);
			Log.e(TAG, "向左滑动");
		}
		if ((x2 - x1) > 8)
		{
			drawerLayout.openDrawer(Gravity.START);
			Log.e(TAG, "向右滑动");
		}
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.START);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
		case 100:
			// Request 100 comes from the devices button. A non-empty ID selects that device and
			// reloads with true.
			if (data != null && !TextUtils.isEmpty(data.getStringExtra("ID")))
			{
				if (OptionLists.mapTypeIndex == 0)
				{
					// The Baidu branch applies the ID only when its list has entries; the Google
					// branch needs only the fragment to exist.
					if (baiduMapFragment != null && baiduMapFragment.list.size() > 0)
					{
						baiduMapFragment.setDeviceId(Integer.valueOf(data.getStringExtra("ID")));
						baiduMapFragment.initData(true);
					}
				}
				else if (OptionLists.mapTypeIndex == 1)
				{
					if (googleMapFragment != null)
					{
						googleMapFragment.setDeviceId(Integer.valueOf(data.getStringExtra("ID")));
						googleMapFragment.initData(true);
					}
				}
			}
			else
			{
				// With no ID returned, the visible map reloads with false instead.
				if (OptionLists.mapTypeIndex == 0)
				{
					if (baiduMapFragment != null)
					{
						baiduMapFragment.initData(false);
					}
				}
				else if (OptionLists.mapTypeIndex == 1)
				{
					if (googleMapFragment != null)
					{
						googleMapFragment.initData(false);
					}
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Empty body, so this hook does nothing for this activity.
	 */
	@Override
	protected void setConnectChangeReceiver()
	{
	}

}
