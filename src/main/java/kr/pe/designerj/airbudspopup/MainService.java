/*
 * Runs as a sticky, bindable Android service that listens to Bluetooth and app broadcasts,
 * recognises the earbuds by a known service UUID or by name/alias, and drives the battery scanner,
 * wear-state scanner, mic listener, call announcer and popup/notification views. onCreate
 * registers the receiver and creates the two scanners, which later methods use without null
 * checks, then queries the A2DP profile proxy so a connection that already existed is picked up.
 * An A2DP connect sets mAirBudsName, starts a battery scan, shows the setup popup and refreshes
 * the feature views; a disconnect or the adapter turning off clears the name and tears everything
 * down through resetAll. mAirBudsName acts as the shared "connected" flag: the name widget, wear
 * scanner, call announcer and mic listener refuse to start while it is null.
 */
package kr.pe.designerj.airbudspopup;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.view.LayoutInflater;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kr.pe.designerj.airbudspopup.core.BatteryLevels;
import kr.pe.designerj.airbudspopup.core.BatteryScanner;
import kr.pe.designerj.airbudspopup.core.CallAnnouncer;
import kr.pe.designerj.airbudspopup.core.InEarScanner;
import kr.pe.designerj.airbudspopup.core.MicListenThread;
import kr.pe.designerj.airbudspopup.ui.BatteryPopup;
import kr.pe.designerj.airbudspopup.ui.PopupNotifier;
import kr.pe.designerj.airbudspopup.ui.WidgetNotifier;
import kr.pe.designerj.airbudspopup.util.AppUtils;
import kr.pe.designerj.airbudspopup.util.PlaceholderHooks;
import kr.pe.designerj.airbudspopup.util.ReflectionInvoker;

/**
 * Clients bind through LocalBinder to get this instance and then call its public show, refresh,
 * toggle and scanner methods directly.
 */
public class MainService extends Service {
    // 서비스 바인더
    private final IBinder binder = new LocalBinder();

    // 핸들러
    private final Handler mTimeoutHandler = new Handler();

    // 팝업
    private BatteryPopup mPopup;
    /**
     * Notification used instead of the window popup when the keyguard is locked; showSetupPopup
     * and showBatteryPopup dismiss both views before creating one, so at most one of this and
     * mPopup is live.
     */
    private PopupNotifier mNotificationPopup;
    /**
     * Non-null only between showNamePopup and dismissNamePopup; isNamePopupShowing also requires
     * it to be scanning, so a widget that stopped scanning is replaced on the next showNamePopup.
     */
    private WidgetNotifier mNameWidget;
    // 에어팟 이름
    private String mAirBudsName;

    // 에어팟 식별용 UUID
    private static final Set<ParcelUuid> knownUuids;
    static {
        // hasAirBudsUuid checks the device's UUIDs against this set; a match classifies the device
        // without looking at its name.
        knownUuids = new HashSet<>();
        knownUuids.add(ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a"));
        knownUuids.add(ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74"));
    }

    // 에어팟 배터리 정보 스캐너
    private BatteryScanner mBatteryScanner;
    // 에어팟 착용 상태 스캐너
    private InEarScanner mInEarScanner;
    // 주변 소리 듣기 스위치
    private MicListenThread mMicListener;
    // 콜 수신 리스너
    private CallAnnouncer mCallAnnouncer;

    // 이어버즈 연결 상태 변화 시 BT 상태 변화 이벤트
    private final BroadcastReceiver mWirelessConnectionReceiver = new BroadcastReceiver() {
        /**
         * Receives Bluetooth and app Intents.
         * @param context The Context in which the receiver is running.
         * @param intent The Intent being received.
         */
        public void onReceive(Context context, final Intent intent) {
            // Each branch re-reads the device extra and returns on null before using it; the
            // earbud check gates only the A2DP, alias and ACL-connected branches, so an ACL
            // disconnect of any device is only logged.
            BluetoothDevice device;
            String action, name, alias;
            int state, connectionState;
            // A switch on a null String would throw NullPointerException, hence the early return.
            if (intent.getAction() == null) { return; }

            action = intent.getAction();
            switch (action) {
                case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // -1 is the default when the extra is missing; it matches no case below, so
                    // such an event is ignored.
                    connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

                    if (null == device) { return; }
                    name = device.getName();
                    alias = getDeviceAlias(device);

                    if (isAirBuds(device)) {
                        // Only the final CONNECTED and DISCONNECTED states act; CONNECTING,
                        // DISCONNECTING and the -1 default fall through the inner switch without
                        // effect.
                        switch (connectionState) {
                            case BluetoothA2dp.STATE_CONNECTED:
                                AppUtils.log("BluetoothA2dp.STATE_CONNECTED: " +
                                    name + "(" + alias + ") : " + device.getAddress());
                                // The name is set before the broadcast and onA2dpConnected.
                                // showNamePopup, refreshDeviceState and updateCallAnnouncer all
                                // return early while it is null.
                                mAirBudsName = alias;
                                // Receivers of this broadcast can already read the new name
                                // through getAirBudsName because it was assigned just above.
                                sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.AIRBUDS_CONNECTED"));
                                onA2dpConnected();
                                break;
                            case BluetoothA2dp.STATE_DISCONNECTED:
                                AppUtils.log("BluetoothA2dp.STATE_DISCONNECTED: " +
                                    name + "(" + alias + ") : " + device.getAddress());
                                // Clearing the name before resetAll means any refresh that runs
                                // afterwards (for example the delayed one posted in
                                // onA2dpConnected) is stopped by the null-name guards instead of
                                // restarting features.
                                mAirBudsName = null;
                                sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.AIRBUDS_DISCONNECTED"));
                                resetAll();
                                break;
                        }
                    }
                    break;
                case BluetoothDevice.ACTION_ALIAS_CHANGED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == device) { return; }
                    name = device.getName();
                    alias = getDeviceAlias(device);
                    AppUtils.log("ALIAS_CHANGED: " + name + "(" + alias + ") : " + device.getAddress());
                    if (isAirBuds(device)) {
                        // A rename updates the stored name without a reconnect, and the widget is
                        // asked to redraw with a null battery state.
                        mAirBudsName = alias;
                        sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.AIRBUDS_NAME_UPDATE"));
                        // 상태 갱신
                        WidgetNotifier.sendBatteryState(null);
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_CONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == device) { return; }
                    AppUtils.log("ACTION_ACL_CONNECTED: " +
                            device.getName() + "(" + getDeviceAlias(device) + ") : " + device.getAddress());
                    if (isAirBuds(device)) {
                        // A bare ACL link starts only the battery scan; popups and other features
                        // wait for the A2DP connect.
                        handleAclConnected();
                    }
                    break;
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                    device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null == device) { return; }
                    AppUtils.log("ACTION_ACL_DISCONNECTED: " +
                            device.getName() + "(" + getDeviceAlias(device) + ") : " + device.getAddress());
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        // Adapter off is handled like an earbud disconnect: the scanner is told
                        // Bluetooth is unavailable, the name is cleared and everything is reset.
                        // STATE_ON only re-enables the scanner; the rest comes back with the next
                        // A2DP connect.
                        case BluetoothAdapter.STATE_OFF:
                            mBatteryScanner.updateScanner(false);
                            mAirBudsName = null;
                            sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.AIRBUDS_FORCE_DISCONNECTED"));
                            resetAll();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            mBatteryScanner.updateScanner(true);
                            break;
                        // While the adapter is still turning off, the battery scan is ended
                        // through its timeout path and the wear scanner is shut down.
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            mBatteryScanner.onScanTimeout();
                            mInEarScanner.shutdown();
                            break;
                    }
                    break;
                // Dismissing the mic-listen notification stops listening outright.
                case "kr.pe.designerj.airbudspopup.MIC_LISTEN_NOTIFICATION_DELETED":
                    stopMicListener();
                    break;
                case "kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED":
                    // When a listening run finishes but the static listening flag is still set, a
                    // new thread is started; startMicListener itself returns if a thread is still
                    // marked running or the earbuds are gone.
                    if (MicListenThread.isListening()) {
                        startMicListener();
                    }
                    break;
                case Intent.ACTION_CONFIGURATION_CHANGED:
                    // 환경 변화 적용을 위해 상태를 갱신합니다.
                    updateStatus(null);
                    break;

            }
        }
    };

    /**
     * 배터리 상태 구독자에게 상태 변화 전송
     */
    public void updateStatus(BatteryLevels status) {
        // With ApplicationClass.DEBUG set nothing is pushed; otherwise only a name widget that is
        // currently scanning receives the status, which may be null as passed by refreshAllViews
        // and the configuration-change branch.
        if (ApplicationClass.DEBUG) { return; }
        if (isNamePopupShowing()) {
            mNameWidget.requestUpdate(status);
        }
    }

    /**
     * get AirBuds Name
     */
    public String getAirBudsName() {
        return mAirBudsName;
    }

    /**
     * 소리 크게 듣기 갱신
     */
    public static void setMicLevel(int level) {
        MicListenThread.setGain(level);
    }

    /**
     * 소리 크게 듣기 동작 확인
     */
    public static boolean isMicActive() {
        // True while a listen thread is running or while the static listening flag persists
        // between runs.
        return MicListenThread.isRunning() || MicListenThread.isListening();
    }

    /**
     * 소리 듣기 상태 확인
     */
    public static boolean isMicListening() {
        return MicListenThread.isListening();
    }

    /**
     * ACL 연결 시 호출됩니다.
     */
    private void handleAclConnected() {
        // 프로버전 확인
        if (ApplicationClass.DEBUG) {
            // Under DEBUG the service stays passive when isProVersionInstalled reports true;
            // onA2dpConnected and applyFullRefresh use the same guard.
            if (AppUtils.isProVersionInstalled()) {
                AppUtils.log("Utility.isExistOfficialVersion() == true");
                return;
            }
        }
        // 권한 여부 확인
        if (!AppUtils.hasAllBackgroundPermissions()) { return; }

        AppUtils.log("");
        // 배터리 스캔을 시작합니다.
        startBatteryScan();
    }

    /**
     * 블루투스 연결 시 전달되는 인텐드에 반응합니다.
     */
    private void onA2dpConnected() {
        // 프로버전 확인
        if (ApplicationClass.DEBUG) {
            if (AppUtils.isProVersionInstalled()) {
                AppUtils.log("Utility.isExistOfficialVersion() == true");
                return;
            }
        }
        // 권한 여부 확인
        if (!AppUtils.hasAllBackgroundPermissions()) { return; }

        AppUtils.log("");
        // 배터리 스캔을 시작합니다.
        startBatteryScan();
        // 팝업창을 띄웁니다.
        showSetupPopup();
        // 환경 설정에 맞추어 서비스를 다시 활성화합니다.
        if (AppUtils.isKeyguardLocked()) {
            // With the keyguard locked the popups are refreshed at once; otherwise the refresh is
            // posted 500 ms later on mTimeoutHandler. The posted Runnable is not removed on
            // disconnect, but by then mAirBudsName is null, so refreshPopups starts nothing and
            // updateCallAnnouncer takes its teardown path.
            refreshPopups();
        } else {
            mTimeoutHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshPopups();
                }
            }, 500);
        }
    }

    /**
     * 이어버즈 정보 갱신
     */
    private void applyFullRefresh() {
        // 프로버전 확인
        if (ApplicationClass.DEBUG) {
            if (AppUtils.isProVersionInstalled()) {
                AppUtils.log("Utility.isExistOfficialVersion() == true");
                return;
            }
        }
        // 권한 여부 확인
        if (!AppUtils.hasAllBackgroundPermissions()) { return; }

        AppUtils.log("");
        // 환경 설정에 맞추어 서비스를 다시 활성화합니다.
        if (AppUtils.isNotificationWidgetEnabled()) {
            showNamePopup();
        }
        // Each feature follows its setting. updateCallAnnouncer is always called, so turning off
        // reading callers also tears down a running listener.
        if (AppUtils.isWearingDetectionEnabled()) {
            refreshDeviceState();
        }
        updateCallAnnouncer(AppUtils.isReadCallerEnabled());
    }

    /**
     * 팝업 초기화
     */
    private void refreshPopups() {
        // Same sequence as applyFullRefresh without its DEBUG and permission checks, which
        // onA2dpConnected has already passed before scheduling this.
        if (AppUtils.isNotificationWidgetEnabled()) {
            showNamePopup();
        }
        if (AppUtils.isWearingDetectionEnabled()) {
            refreshDeviceState();
        }
        updateCallAnnouncer(AppUtils.isReadCallerEnabled());
    }

    /**
     * 모든 변수를 초기화하고 서비스를 비활성합니다.
     */
    private void resetAll() {
        // Order of teardown: window and notification, name widget, wear scanner, battery scanner,
        // mic listener, and finally the call announcer is forced off regardless of its setting.
        AppUtils.log("");
        // dismiss windows and notifications
        dismissAllViews();
        // 이름 위젯을 닫습니다.
        dismissNamePopup();
        // 착용 상태 스캐너를 중지합니다.
        stopWearScanner();
        // 스캐너를 종료합니다.
        stopController();
        // 마이크 스위치를 종료합니다.
        stopMicListener();
        // 콜 수신 리스너를 해제합니다.
        updateCallAnnouncer(false);
    }

    /**
     * 브로드캐스팅 연결을 활성화 합니다.
     */
    private void registerReceivers() {
        // Registered once in onCreate and removed in onDestroy; each action the onReceive switch
        // handles must be added here or that branch never runs.
        IntentFilter recvFilter = new IntentFilter();
        recvFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        recvFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        recvFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        recvFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        recvFilter.addAction(BluetoothDevice.ACTION_ALIAS_CHANGED);
        recvFilter.addAction("kr.pe.designerj.airbudspopup.MIC_LISTEN_NOTIFICATION_DELETED");
        recvFilter.addAction("kr.pe.designerj.airbudspopup.MIC_LISTEN_FINISHED");
        recvFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        registerReceiver(mWirelessConnectionReceiver, recvFilter);
    }

    /**
     * 브로드캐스팅 연결을 해제합니다.
     */
    private void unregisterReceivers() {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example on a second call; it is logged and swallowed.
        try { unregisterReceiver(mWirelessConnectionReceiver); }
        catch (IllegalArgumentException e) { AppUtils.log(e.toString()); }
    }

    /**
     * 팝업에 사용할 레이아웃 초기화
     */
    private void inflateLayouts() {
        // Light and dark variants of the popup window and of the notification widget are inflated
        // with the application context and no parent when the service is created.
        LayoutInflater.from(ApplicationClass.getAppContext()).inflate(R.layout.layout_popup_window, null);
        LayoutInflater.from(ApplicationClass.getAppContext()).inflate(R.layout.layout_popup_window_dark, null);

        LayoutInflater.from(ApplicationClass.getAppContext()).inflate(R.layout.layout_notification_widget, null);
        LayoutInflater.from(ApplicationClass.getAppContext()).inflate(R.layout.layout_notification_widget_dark, null);
    }

    /**
     * 블루투스 프로파일 서비스 연결
     */
    private void connectHeadsetProfile() {
        // getProfileProxy answers asynchronously through the listener; with no default adapter
        // nothing happens and the service waits for broadcasts.
        BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (null != mBtAdapter) {
            mBtAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    BluetoothDevice device;
                    // Only the first matching connected device is used because of the break; its
                    // alias becomes mAirBudsName and applyFullRefresh starts the per-setting
                    // features.
                    if (profile == BluetoothProfile.A2DP && null != proxy) {
                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        for (Iterator<BluetoothDevice> iterator = devices.iterator(); iterator.hasNext();) {
                            device = iterator.next();
                            if (isAirBuds(device)) {
                                mAirBudsName = getDeviceAlias(device);
                                AppUtils.log("mAirBudsName=" + mAirBudsName);
                                sendBroadcast(new Intent("kr.pe.designerj.airbudspopup.AIRBUDS_NAME_UPDATE"));
                                // 상태 갱신
                                WidgetNotifier.sendBatteryState(null);
                                // 스캐너를 동작시킵니다.
                                applyFullRefresh();
                                break;
                            }
                        }
                        // The proxy is closed after this single lookup, so later connections are
                        // learned only through mWirelessConnectionReceiver.
                        mBtAdapter.closeProfileProxy(profile, proxy);
                    }
                }
                @Override
                public void onServiceDisconnected(int profile) { }
            }, BluetoothProfile.A2DP);
        }
    }

    private void clearPending() {
    }

    /**
     * 설정 팝업 알림을 닫습니다.
     */
    private void dismissSetupPopup() {
        // The field is cleared whether or not a notification existed, so the next showSetupPopup
        // starts from nothing.
        if (null != mNotificationPopup) {
            mNotificationPopup.hideNotification();
        }
        mNotificationPopup = null;
    }

    /**
     * 팝업 창을 닫습니다.
     */
    private void dismissBatteryPopup() {
        if (null != mPopup) {
            mPopup.hide();
        }
        mPopup = null;
    }

    /**
     * 배터리 스캐너를 종료합니다.
     */
    private void stopController() {
        // Ends the battery scan through onScanTimeout rather than stopScan, the same call used on
        // STATE_TURNING_OFF.
        mBatteryScanner.onScanTimeout();
    }

    /**
     * Reads the alias by reflection on getAliasName; any Exception or Error is logged and the
     * plain device name is used instead, as it also is when the alias is null or empty. Example:
     * alias "" and name "Buds" returns "Buds". The result is null when both are missing.
     */
    private static String getDeviceAlias(BluetoothDevice device) {
        String alias = null;
        if (null == device) { return null; }
        try { alias = (String) ReflectionInvoker.invoke(device, "getAliasName"); }
        catch (Exception | Error e) { AppUtils.log(e.toString()); }
        if (TextUtils.isEmpty(alias)) { alias = device.getName(); }
        return alias;
    }

    /**
     * A known UUID decides at once; otherwise the name or the alias must contain the literal
     * substring, both sides lower-cased, so any capitalisation matches. The device must be
     * non-null, which every caller in this class checks first.
     */
    private static boolean isAirBuds(final BluetoothDevice device) {
        if (hasAirBudsUuid(device)) { return true; }
        String name = device.getName();
        String alias = getDeviceAlias(device);
        return (name != null
                && name.toLowerCase().contains("AirPod".toLowerCase()))
                || (alias != null
                && alias.toLowerCase().contains("AirPod".toLowerCase()));
    }

    private static boolean hasAirBudsUuid(final BluetoothDevice device) {
        if (null == device) { return false; }
        // getUuids can return null, typically before the device's services were fetched; the
        // result is then false and isAirBuds falls back to the name check.
        ParcelUuid[] uuidArr = device.getUuids();
        if (null == uuidArr) { return false; }
        for (ParcelUuid uuid : uuidArr) {
            if (knownUuids.contains(uuid)) { return true; }
        }
        return false;
    }

    /**
     * 잠금 상태에 따라 알림 또는 팝업 창을 띄웁니다.
     */
    public void showSetupPopup() {
        // A wake lock is acquired before anything is shown. With the keyguard locked a
        // notification appears only when the name widget setting is off; with it on, nothing new
        // is shown here. When unlocked, the window popup is used.
        AppUtils.acquireWakeLock();
        dismissSetupPopup();
        dismissBatteryPopup();
        // 화면 잠금 상태면 알림으로, 아니면 팝업 창으로 표시합니다.
        if (AppUtils.isKeyguardLocked()) {
            if (!AppUtils.isNotificationWidgetEnabled()) {
                mNotificationPopup = new PopupNotifier(this);
                mNotificationPopup.showNotification();
            }
        } else {
            // show(false) is the setup popup. showBatteryPopup uses show(true).
            mPopup = new BatteryPopup(this);
            mPopup.show(false);
        }
    }

    /**
     * Unlike showSetupPopup, always uses the window popup in battery mode, whatever the keyguard
     * state, and takes no wake lock.
     */
    public void showBatteryPopup() {
        dismissSetupPopup();
        dismissBatteryPopup();
        mPopup = new BatteryPopup(this);
        mPopup.show(true);
    }

    /**
     * 이름 위젯이 스캔 중인지 확인합니다.
     */
    public boolean isNamePopupShowing() {
        // A widget object that stopped scanning counts as not showing.
        return mNameWidget != null && mNameWidget.isScanning();
    }

    /**
     * 소리 듣기 기능을 켜거나 끕니다.
     */
    public void toggleMicListener() {
        // When active, the static listening flag is set to true and the running flag cleared
        // through stopMicListener; when inactive, a thread is started subject to
        // startMicListener's guards.
        if (isMicActive()) {
            MicListenThread.setListening(true);
            stopMicListener();
        } else {
            startMicListener();
        }
    }

    public void showNamePopup() {
        // 권한 여부 확인
        if (!AppUtils.hasAllBackgroundPermissions()) { return; }
        // Under DEBUG the name widget is never created, matching updateStatus, which then never
        // pushes to it.
        if (ApplicationClass.DEBUG) { return; }
        // 활성화 기기가 없으면 조기 종료합니다.
        if (mAirBudsName == null) { return; }
        // 이미 스캐닝되어 있으면 조기 종료합니다.
        if (isNamePopupShowing()) { return; }
        // 배터리 정보 구독 시작
        mNameWidget = new WidgetNotifier(this);
        mNameWidget.startScanning();
    }

    public void refreshDeviceState() {
        // 프로버전 확인
        if (ApplicationClass.DEBUG) {
            // Same DEBUG and pro-version guard as the connect handlers, then the permission and
            // connected-name checks before the wear scanner is started.
            if (AppUtils.isProVersionInstalled()) { return; }
        }
        // 권한 여부 확인
        if (!AppUtils.hasAllBackgroundPermissions()) { return; }
        // 활성화 기기가 없으면 조기 종료합니다.
        if (getAirBudsName() == null) { return; }
        // 장치 온오프 스캐너 활성화
        mInEarScanner.start();
    }

    /**
     * 배터리 스캔을 시작합니다.
     */
    public void startBatteryScan() {
        mBatteryScanner.startScan();
    }

    /**
     * 발신자 읽어주기 리스너를 켜거나 끕니다.
     */
    public void updateCallAnnouncer(boolean selected) {
        // 설정 메뉴에서 콜 발신자 읽어주기가 활성화 되어 있을 때
        if (selected && !ApplicationClass.DEBUG) {
            // 연락처 읽기 권한 확인
            if (AppUtils.hasPhoneAndContactsPermission()) {
                // 에어팟이 연결된 상태인지 확인
                if (getAirBudsName() != null) {
                    // An announcer that is still active is kept; a missing or inactive one is
                    // replaced by a new CallAnnouncer and no further call is made on it here.
                    if (mCallAnnouncer != null) {
                        if (mCallAnnouncer.isActive()) { return; }
                    }
                    mCallAnnouncer = new CallAnnouncer(this);
                    return;
                }
            }
        }
        // 콜 수신 브로드캐스트 리시버 해제
        if (mCallAnnouncer != null) {
            // Every other path (setting off, DEBUG, missing permission, or no connected earbuds)
            // shuts down an active announcer and drops the reference.
            if (mCallAnnouncer.isActive()) { mCallAnnouncer.shutdown(); }
        }
        mCallAnnouncer = null;
    }

    /**
     * 주변 소리 듣기 시작합니다.
     */
    public void startMicListener() {
        if (ApplicationClass.DEBUG) { return; }
        if (!AppUtils.hasRecordAudioPermission()) { return; }
        if (getAirBudsName() == null) { return; }
        // The running flag is static, so it is checked across all instances and at most one listen
        // thread is started from here.
        if (MicListenThread.isRunning()) { return; }
        mMicListener = new MicListenThread(this);
        mMicListener.startListening();
    }

    /**
     * 소리 듣기 기능을 중단합니다.
     */
    public void stopMicListener() {
        // Only the static running flag is cleared and the reference dropped; the listening flag is
        // left as it is.
        if (MicListenThread.isRunning()) {
            MicListenThread.clearRunning();
        }
        mMicListener = null;
    }

    /**
     * 착용 상태 스캐너를 중지합니다.
     */
    public void stopWearScanner() {
        mInEarScanner.stop();
    }

    /**
     * 배터리 스캔을 중지합니다.
     */
    public void stopBatteryScan() {
        mBatteryScanner.stopScan();
    }

    public boolean isWearScanning() {
        return mInEarScanner.isScanning();
    }

    public boolean isBatteryScanning() {
        return mBatteryScanner.isScanning();
    }

    /**
     * 모든 창을 갱신합니다.
     */
    public void refreshAllViews() {
        // Only the views that currently exist are refreshed, and the name widget gets a null
        // status through updateStatus.
        AppUtils.log("");
        if (null != mNotificationPopup) { mNotificationPopup.refreshNotification(); }
        if (null != mPopup) { mPopup.updateIfShowing(); }
        updateStatus(null);
    }

    /**
     * 모든 메뉴 창을 닫습니다.
     */
    public void dismissAllViews() {
        dismissSetupPopup();
        dismissBatteryPopup();
    }

    /**
     * 서비스 바인더
     */
    class LocalBinder extends Binder {
        MainService getService() {
            // Returns the outer service instance itself, so bound clients share its state with the
            // broadcast receiver.
            AppUtils.log("");
            return MainService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        AppUtils.log("");
        super.onCreate();
        PlaceholderHooks.onContextAttached(this);
        ApplicationClass.cancelNotifications(this);
        // 스위치 초기값
        MicListenThread.clearRunning();

        // 브로드 캐스팅을 설정합니다.
        registerReceivers();

        // 스캐너 초기화
        mBatteryScanner = new BatteryScanner(this);
        // Both scanners exist before connectHeadsetProfile, whose callback can reach
        // refreshDeviceState and mInEarScanner, and before the receiver's handlers can use them.
        mInEarScanner = new InEarScanner(this);

        // 팝업에 사용할 레이아웃 초기화
        inflateLayouts();
        // 블루투스 프로파일 서비스 연결
        connectHeadsetProfile();
    }

    @Override
    public void onDestroy() {
        AppUtils.log("");
        // Teardown differs from resetAll: the battery scanner is shut down and the wear scanner
        // released instead of stopped, and popups and the name widget are not dismissed here.
        super.onDestroy();
        // 배터리 스캐너를 종료합니다.
        mBatteryScanner.shutdown();
        // 장치 착용 반응기를 종료합니다.
        mInEarScanner.release();
        // 소리 듣기 스위치를 종료합니다.
        stopMicListener();
        // 콜 수신 리스너를 종료합니다.
        updateCallAnnouncer(false);

        clearPending();
        // 브로드캐스트 수신 해제
        try { unregisterReceivers(); }
        catch (IllegalArgumentException e) { AppUtils.log(e.toString()); }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppUtils.log("");
        // 명시적으로 서비스가 종료되지 않으면 강제 종료 직후 재가동
        return START_STICKY;
    }

    public void dismissNamePopup() {
        // The static cancel runs even when mNameWidget is null, so the widget notification is
        // removed in either case.
        WidgetNotifier.cancelNotification();
        if (mNameWidget == null) { return; }
        mNameWidget.stopScanning();
        mNameWidget = null;
    }

}
