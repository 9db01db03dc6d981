/*
 * Main screen that connects an OpenVPN tunnel for the country the user picked: a tap on the status
 * image or the connect button loads that country's server profile, asks for VPN permission if
 * needed, and starts the tunnel. Status broadcasts from the VPN service pass through receiveStatus
 * into changeStatus, which switches the UI between connecting and connected. After repeated
 * no-reply states it stops the tunnel and moves on to the next server of the same country.
 * connectStatus, indexServer, countNoServerReply and connectToAnotherServer hold the state of this
 * retry loop, and every fresh connect attempt resets the last three before calling connect().
 */
package com.peltatix.vpn.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peltatix.vpn.R;
import com.peltatix.vpn.model.Server;
import com.peltatix.vpn.util.PreferenceManager;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class HomeActivity extends BaseActivity {

    private Context context;
    private PreferenceManager prefManager;

    /**
     * The receiver registered in onCreate listens for this action, and receiveStatus reads the
     * "status" and "detailstatus" extras from each matching intent.
     */
    public static final String BROADCAST_ACTION = "de.blinkt.openvpn.VPN_STATUS";
    /**
     * Request code for the system VPN-permission dialog; onActivityResult starts the tunnel only
     * for this code together with RESULT_OK.
     */
    private static final int START_VPN_PROFILE = 70;
    /**
     * Static and set from the binder in mConnection; it is null while unbound, so stopVpn checks
     * it before reaching the management interface.
     */
    private static OpenVPNService mVPNService;

    private ImageView statusIV;
    private LinearLayout selectLocationLayout;
    private Button connectBtn;
    private ImageButton openMenuIB;
    private ImageView circleBgIV;

    private View.OnTouchListener statusTouchListener;
    private BroadcastReceiver br;
    private VpnProfile vpnProfile;
    private WaitConnectionAsync waitConnection;

    private boolean isBindedService = false;
    /**
     * Counts LEVEL_CONNECTING_NO_SERVER_REPLY_YET statuses for the current server; changeStatus
     * abandons the server once the count passes 4.
     */
    private int countNoServerReply = 0;
    /**
     * Position in the country's server list now being tried; loadVpnProfile stops at the list size
     * or above 5, so at most six servers (indices 0 to 5) are tried.
     */
    private int indexServer = 0;
    /**
     * Set to 1 by setConnecting, 2 by setConnected and 0 by disconnect; a new connection is
     * started only while it is 0.
     */
    private volatile int connectStatus = 0;
    /**
     * Set by changeStatus after too many no-reply statuses and consumed by receiveStatus on the
     * next NOPROCESS status, which then advances indexServer.
     */
    private boolean connectToAnotherServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_home);
        context = this;
        prefManager = new PreferenceManager(this,"countryCode");
        targetedCountryCode = prefManager.getTargetedCountryCode();

        // init views
        connectBtn = (Button) findViewById(R.id.connect_btn);
        selectLocationLayout = (LinearLayout) findViewById(R.id.select_location_layout);
        circleBgIV = (ImageView) findViewById(R.id.circle_bg_iv);
        statusIV = (ImageView) findViewById(R.id.status_iv);
        // Enabling the drawing cache lets the touch listener copy the rendered image and sample
        // the pixel under the finger.
        statusIV.setDrawingCacheEnabled(true);

        // only react to touches on the non-transparent part of the bitmap
        statusTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // get the bitmap
                Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
                try {
                    // get the pixel
                    int pixel = bitmap.getPixel((int) motionEvent.getX(), (int) motionEvent.getY());
                    // Returning false for transparent pixels leaves the touch unconsumed, so taps
                    // on the clear corners around the round image do nothing here.
                    if (pixel == Color.TRANSPARENT) {
                        Log.d("Click: ", "TRANSPARENT");
                        return false;
                    } else {
                        Log.d("Click: ", "NOT TRANSPARENT");
                        // Only the finger lifting acts; DOWN and MOVE events on opaque pixels are
                        // consumed without any action.
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            // check if the location has been selected
                            if (targetedCountryCode == null) {
                                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                                selectLocationLayout.startAnimation(shake);
                            } else {
                                // if the location has already been selected then connect
                                if (connectStatus == 0) {
                                    // Resetting the retry state makes the attempt start again at
                                    // the country's first server.
                                    indexServer = 0;
                                    countNoServerReply = 0;
                                    connectToAnotherServer = false;
                                    Bundle connectBundle = new Bundle();
                                    connectBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fn_super");
                                    mFirebaseAnalytics.logEvent("Click_Connect", connectBundle);
                                    connect();
                                }
                            }
                        }
                        return true;
                    }
                } catch (IllegalArgumentException e) {
                    // Same handling as the opaque-pixel branch, because an out-of-bounds touch is
                    // counted as a tap on the image.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        if (targetedCountryCode == null) {
                            Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                            selectLocationLayout.startAnimation(shake);
                        } else {
                            if (connectStatus == 0) {
                                indexServer = 0;
                                countNoServerReply = 0;
                                connectToAnotherServer = false;
                                Bundle connectBundle = new Bundle();
                                connectBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fn_super");
                                mFirebaseAnalytics.logEvent("Click_Connect", connectBundle);
                                connect();
                            }
                        }
                    }
                    return true;
                }
            }
        };

        statusIV.setOnTouchListener(statusTouchListener);

        selectLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchSelectLocationScreen();
            }
        });

        connectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check if the location has been selected
                if (targetedCountryCode == null) {
                    Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                    selectLocationLayout.startAnimation(shake);
                } else {
                    // if the location has already been selected then connect or disconnect
                    if (connectStatus == 0) {
                        Bundle connectBundle = new Bundle();
                        connectBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fn_super");
                        mFirebaseAnalytics.logEvent("Click_Connect", connectBundle);
                        indexServer = 0;
                        countNoServerReply = 0;
                        connectToAnotherServer = false;
                        connect();
                    } else if (connectStatus == 1 || connectStatus == 2) {
                        disconnect();
                    }
                }
            }
        });

        openMenuIB = (ImageButton) findViewById(R.id.open_menu_ib);
        openMenuIB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMenuScreen();
            }
        });

        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiveStatus(context, intent);
            }
        };

        // Registered here and unregistered in onDestroy, so status updates arrive for the whole
        // life of the activity.
        registerReceiver(br, new IntentFilter(HomeActivity.BROADCAST_ACTION));

        // show the current connection state
        if (connectedCountryCode != null && connectedCountryCode == targetedCountryCode) {
            setConnected();
        } else {
            setDisconnected();
        }

        formatPolicyTextView(R.id.policy_tv);
    }

    private void connect() {
        // Both controls are disabled, and only the button comes back after 500 ms so it can
        // cancel; the status image stays disabled until disconnect re-enables it.
        connectBtn.setClickable(false);
        statusIV.setClickable(false);
        prepareVpn();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectBtn.setClickable(true);
            }
        }, 500);
    }

    private void disconnect() {

        connectBtn.setClickable(false);
        stopVpn();
        // Keeps stopping the VPN every 100 ms until checkStatus reports no active tunnel; when the
        // tunnel is already inactive, the pending wait task is cancelled as well.
        while (checkStatus()) {
            try {
                TimeUnit.MILLISECONDS.sleep(100);
                if (!VpnStatus.isVPNActive())
                {
                    prepareStopVPN();
                }
                stopVpn();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The UI reset and re-enabling of both controls run one second later, while connectStatus
        // drops to 0 at once below.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDisconnected();
                connectBtn.setClickable(true);
                statusIV.setClickable(true);
            }
        }, 1000);
        connectStatus = 0;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(waitConnection != null) {
            waitConnection.cancel(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        // The bind result is kept so that onPause unbinds only when the bind succeeded.
        isBindedService = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // When connectNow is set and the targeted country differs from the connected one, a
        // connection starts once; clearing the flag keeps later resumes from reconnecting.
        if(connectedCountryCode != targetedCountryCode && connectNow == true) {
            connectNow = false;
            indexServer = 0;
            countNoServerReply = 0;
            connectToAnotherServer = false;
            Bundle connectBundle = new Bundle();
            connectBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fn_super");
            mFirebaseAnalytics.logEvent("Click_Connect", connectBundle);
            connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unbind service
        if (isBindedService) {
            isBindedService = false;
            unbindService(mConnection);
        }
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(br);
        // Clearing the connected country before stopping makes the next launch of this screen
        // start in the disconnected state.
        connectedCountryCode = null;
        stopVpn();
        super.onDestroy();
    }

    private void launchSelectLocationScreen() {
        startActivity(new Intent(HomeActivity.this, SelectLocationActivity.class));
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    private void launchMenuScreen() {
        startActivity(new Intent(HomeActivity.this, MenuActivity.class));
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    /**
     * Once the connected country is recorded, checkStatus returns false, so later status
     * broadcasts no longer reach changeStatus.
     */
    private void setConnected() {
        connectStatus = 2;
        connectedCountryCode = targetedCountryCode;
        connectBtn.setBackgroundResource(R.drawable.btn_disconnect);
        connectBtn.setText("DISCONNECT");
        statusIV.setImageResource(R.drawable.connected);
        circleBgIV.setVisibility(View.INVISIBLE);
        selectLocationLayout.setVisibility(View.VISIBLE);
        Log.d("set connected:", "called");
    }

    private void setConnecting() {
        // Clearing connectedCountryCode lets checkStatus forward status broadcasts to changeStatus
        // while the tunnel comes up.
        connectStatus = 1;
        connectedCountryCode = null;
        connectBtn.setBackgroundResource(R.drawable.btn_connect);
        connectBtn.setText("CANCEL");
        statusIV.setImageResource(R.drawable.connecting_circle);
        selectLocationLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Changes only the visuals; connectStatus keeps its value until disconnect sets it to 0.
     */
    private void setDisconnecting() {
        connectBtn.setBackgroundResource(R.drawable.btn_disconnect);
        connectBtn.setText("DISCONNECTING");
        statusIV.setImageResource(R.drawable.connected);
    }

    private void setDisconnected() {
        connectedCountryCode = null;
        connectBtn.setBackgroundResource(R.drawable.btn_connect);
        connectBtn.setText("CONNECT");
        statusIV.setImageResource(R.drawable.connect_circle);
        circleBgIV.setVisibility(View.VISIBLE);
        selectLocationLayout.setVisibility(View.VISIBLE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mVPNService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mVPNService = null;
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When permission is already granted, startVpn calls this method directly with a null
        // intent, so both paths start the tunnel here.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    case START_VPN_PROFILE:
                        setConnecting();
                        // vpnProfile is the profile loaded by the last successful loadVpnProfile
                        // call.
                        VPNLaunchHelper.startOpenVpn(vpnProfile, getBaseContext());
                        break;
                }
                break;
        }
    }

    private void prepareVpn() {
        // A failure here, meaning no servers left to try or a profile that cannot be read, ends
        // the attempt and also ends the retry loop started in receiveStatus.
        if(loadVpnProfile()) {
            setConnecting();
            waitConnection = new WaitConnectionAsync();
            waitConnection.execute();
            startVpn();
        } else {
            disconnect();
            Toast.makeText(getApplicationContext(),getString(R.string.server_error_loading_profile),Toast.LENGTH_LONG).show();
        }
    }

    private boolean loadVpnProfile()
    {
        //Get selected server and decode data
        byte[] data;
        // The lookup uses the upper-case country code; if the list is empty, the size check below
        // fails immediately.
        List<Server>  serversCountry = dbHelper.getServersByCountryCode(targetedCountryCode.toUpperCase());
        Log.d("serversCountry.size(): ", String.valueOf(serversCountry.size()));

        // With 3 servers, indexServer 3 ends the attempt; with 10 servers, index 6 ends it because
        // of the cap above 5.
        if(indexServer == serversCountry.size() || indexServer > 5) {
            return false;
        } else{
            try {
                // Server configs are stored as Base64 text; any decode error makes the load fail.
                data = Base64.decode(serversCountry.get(indexServer).getConfigData(), Base64.DEFAULT);
                Log.d("data: ", data.toString());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            ConfigParser cp = new ConfigParser();
            InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(data));

            try {
                cp.parseConfig(isr);
                vpnProfile = cp.convertProfile();
                // Switches on DNS override and sets both resolvers on the profile, then names it
                // after the server's long country name.
                vpnProfile.mOverrideDNS = true;
                vpnProfile.mDNS1 = "198.101.242.72";
                vpnProfile.mDNS2 = "23.253.163.53";
                vpnProfile.mName = serversCountry.get(indexServer).getCountryLong();
                // The profile is registered with ProfileManager before
                // VPNLaunchHelper.startOpenVpn uses it in onActivityResult.
                ProfileManager.getInstance(this).addProfile(vpnProfile);
            } catch (IOException | ConfigParser.ConfigParseError e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    private void startVpn() {
        // VpnService.prepare returns an intent when the user must still grant VPN permission, and
        // null when permission is already held.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            // Reports a waiting-for-user-input state while the system permission dialog is shown.
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            try {
                startActivityForResult(intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    private void stopVpn()
    {
        prepareStopVPN();
        // The button text shows whether the tunnel was connected; only then does the screen switch
        // to DISCONNECTING.
        if (connectBtn.getText().toString().equals("DISCONNECT")) {
            setDisconnecting();
        }
        ProfileManager.setConntectedVpnProfileDisconnected(this);
        // Without a bound service or a management interface, the tunnel is only marked
        // disconnected in ProfileManager.
        if (mVPNService != null && mVPNService.getManagement() != null) {
            mVPNService.getManagement().stopVPN(false);
        }
    }

    private void receiveStatus(Context context, Intent intent) {

        // Statuses reach changeStatus only while checkStatus is true, that is, while no country is
        // marked connected and the tunnel is active.
        if(checkStatus()) {
            changeStatus(VpnStatus.ConnectionStatus.valueOf(intent.getStringExtra("status")));
        }
        // On a NOPROCESS detail status, the method waits one second on the receiver's thread and
        // cancels the wait task if the VPN is still not active.
        if(intent.getStringExtra("detailstatus").equals("NOPROCESS"))
        {
            try {
                TimeUnit.SECONDS.sleep(1);
                if (!VpnStatus.isVPNActive())
                {
                    prepareStopVPN();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Example: after five no-reply statuses, changeStatus stops the tunnel and sets
        // connectToAnotherServer; the following NOPROCESS broadcast raises indexServer from 0 to 1
        // and connects again.
        if(!checkStatus() && intent.getStringExtra("detailstatus").equals("NOPROCESS")) {
            if(connectToAnotherServer) {
                Log.d("Connect again: ", "true");
                countNoServerReply = 0;
                indexServer++;
                connectToAnotherServer = false;
                connect();
            } else if(connectStatus == 1) {
                indexServer++;
                countNoServerReply = 0;
                connect();
            } else if (connectStatus == 2) {
                disconnect();
            }
        }
    }

    private boolean checkStatus() {
        if(VpnStatus.isVPNActive()) {
            Log.d("vpn status: ", "true");
        }else{
            Log.d("vpn status: ", "false");
        }
        // The second test matters only when targetedCountryCode is null; with a country selected,
        // the result depends on connectedCountryCode being null and the tunnel being active.
        if(connectedCountryCode == null && connectedCountryCode != targetedCountryCode) {
            Log.d("vpn status: ", "connectedCountryCode");
            return VpnStatus.isVPNActive();
        } else {
            return false;
        }
    }

    private void changeStatus(VpnStatus.ConnectionStatus connectStatusVPN) {
        switch (connectStatusVPN) {
            case LEVEL_CONNECTED:
                Log.d("vpn status: ", "LEVEL_CONNECTED");
                setConnected();
                Bundle connectedBundle = new Bundle();
                connectedBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "fn_super");
                mFirebaseAnalytics.logEvent("Connected", connectedBundle);
                break;
            case LEVEL_NOTCONNECTED:
                Log.d("vpn status: ", "LEVEL_NOTCONNECTED");
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                Log.d("vpn status: ", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET");
                countNoServerReply++;
                // The fifth no-reply status for the same server stops the tunnel and flags a move
                // to the next server.
                if(countNoServerReply > 4) {
                    stopVpn();
                    countNoServerReply = 0;
                    connectToAnotherServer = true;
                }
                break;
            case LEVEL_AUTH_FAILED:
                Log.d("vpn status: ", "LEVEL_AUTH_FAILED");
                break;
            default:
                Log.d("vpn status: ", "default");
        }
    }

    /**
     * prepareVpn creates and runs a new instance for each attempt; prepareStopVPN and
     * onBackPressed cancel it.
     */
    private class WaitConnectionAsync extends AsyncTask<Void, Void, Void> {

        public WaitConnectionAsync() {}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }
    }

    /**
     * Called on each stop and by the disconnect polling loop; it only cancels the current wait
     * task, if there is one.
     */
    private void prepareStopVPN() {
        if(waitConnection != null) {
            waitConnection.cancel(false);
        }
    }
}
