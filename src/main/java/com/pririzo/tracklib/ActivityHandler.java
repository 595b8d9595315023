/*
 * Sends tracking events to a remote endpoint on a single worker thread and keeps a server-assigned
 * user id in SharedPreferences. getInstance builds a handler only in the configured process, and
 * init loads device info and the stored tracking id. trackEvent queues one job that posts the
 * event JSON with that id and stores any new id the server returns. When the
 * com.pririzo.track.AppTrack class is absent, the same job also posts a separate app_open payload,
 * keyed by a locally generated UUID kept under a different preference key. Many of the interface
 * methods return null or do nothing.
 */
package com.pririzo.tracklib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.pririzo.loginlib.HTTPTools;
import com.pririzo.loginlib.YHLogin;
import com.pririzo.loginlib.response.HttpDataResponse;
import com.pririzo.loginlib.response.Result;
import com.pririzo.tracklib.listener.IActivityHandler;
import com.pririzo.tracklib.logger.ILogger;
import com.pririzo.tracklib.network.EventData;
import com.pririzo.tracklib.network.OldResult;
import com.pririzo.tracklib.scheduler.SingleThreadCachedScheduler;
import com.pririzo.tracklib.scheduler.ThreadExecutor;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHandler implements IActivityHandler  {
	private static long FOREGROUND_TIMER_INTERVAL;
	private static long FOREGROUND_TIMER_START;
	private static long BACKGROUND_TIMER_INTERVAL;
	private static long SESSION_INTERVAL;
	private static long SUBSESSION_INTERVAL;


	private static final String TIME_TRAVEL = "Time travel!";
	private static final String ACTIVITY_STATE_NAME = "Activity state";
	private static final String ATTRIBUTION_NAME = "Attribution";
	private static final String SESSION_CALLBACK_PARAMETERS_NAME = "Session Callback parameters";
	private static final String SESSION_PARTNER_PARAMETERS_NAME = "Session Partner parameters";
	private static final String SESSION_PARAMETERS_NAME = "Session parameters";
	private static final String FOREGROUND_TIMER_NAME = "Foreground timer";
	private static final String BACKGROUND_TIMER_NAME = "Background timer";
	private static final String DELAY_START_TIMER_NAME = "Delay Start timer";
	private YHConfig yhConfig;
	private ILogger logger;
	private DeviceInfo deviceInfo;
	private String deepLink;
	private ActivityState activityState;			
	private SessionParameters sessionParameters; 	
	private InternalState internalState;

	private boolean hasOld;
	

	/**
	 * The endpoint for the trackOldEvent payload; it does not depend on yhConfig.environment.
	 */
	private static String trackUri = "https://pubapi.track.example/api/sdk/v1/event";
	private String basePath;
	private String gdprPath;
	private String subscriptionPath;
	
	private String userId;

	/**
	 * A single-thread scheduler, so queued events run one at a time in the order they were
	 * submitted, off the caller's thread.
	 */
	private ThreadExecutor executor = new SingleThreadCachedScheduler("ActivityHandler");

	public static ActivityHandler getInstance(YHConfig config) {
		if (config == null) {
			YHFactory.getLogger().error("YHConfig missing");
			return null;
		}

		// The process check runs only when a process name is configured; without one, every
		// process gets a handler.
		if (config.processName != null) {
			int pid = android.os.Process.myPid();
			ActivityManager manager = (ActivityManager) config.context.getSystemService(Context.ACTIVITY_SERVICE);
			if (manager == null) {
				return null;
			}

			String currentProcessName = null;
			for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
				if (processInfo.pid == pid) {
					currentProcessName = processInfo.processName;
					break;
				}
			}
			// Only skip when the current process was found and is not the configured one
			if (currentProcessName != null && !currentProcessName.equalsIgnoreCase(config.processName)) {
				YHFactory.getLogger().info("Skipping initialization in background process (%s)", currentProcessName);
				return null;
			}
		}
		return new ActivityHandler(config);
	}

	private ActivityHandler(YHConfig config) {
		// init creates internalState, so it has to run before the flag assignments below.
		init(config);
		logger = YHFactory.getLogger();
		logger.lockLogLevel();

		// A null startEnabled counts as enabled.
		this.internalState.enabled = config.startEnabled != null ? config.startEnabled : true;
		this.internalState.offline = config.startOffline;

		this.internalState.background = true;
		this.internalState.delayStart = false;
		this.internalState.updatePackages = false;
		this.internalState.sessionResponseProcessed = false;
		this.internalState.firstSdkStart = false;
		this.internalState.preinstallHasBeenRead = false;

	}

	@Override
	public void init(YHConfig config) {
		deviceInfo = new DeviceInfo(config.context, config.sdkPrefix);
		activityState = new ActivityState();
		internalState = new InternalState();

		yhConfig = config;
		try {
			// Probes the classpath for AppTrack; finding it sets hasOld, which makes trackOldEvent
			// skip its post.
			Class.forName("com.pririzo.track.AppTrack");
			hasOld = true;
			Log.d("AppTrack"," has old");
		} catch (ClassNotFoundException e) {
			Log.d("AppTrack","not has old");
			hasOld = false;
		}

		loadUserId();
	}

	private void trackOldEvent(final YHEvent event){
		// The payload is sent only when AppTrack is absent and only for app_open events; every
		// other event returns here without a post.
		if(hasOld)
		{
			return;
		}

		if(!event.eventName.contentEquals("app_open"))
		{
			return;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("package_name",deviceInfo.packageName);
			json.put("platform","android");
			json.put("app_version",deviceInfo.appVersion);
			json.put("app_tag",deviceInfo.appTag);
			json.put("channel",YHInstance.getInstance().getChannel(yhConfig.context));
			json.put("android_id",deviceInfo.androidId);

			// imei and oaid are added only when reflection returns a map; a null value from it
			// leaves the key out, since org.json removes a key put with null.
			Map<String, String> imeiParameters = Reflection.getImeiParameters(yhConfig.context,logger);
			if (imeiParameters != null) {
				json.put("imei",imeiParameters.get("imei"));
			}

			Map<String, String> oaidParameters = Reflection.getOaidParameters(yhConfig.context, logger);
			if (oaidParameters != null) {
				json.put("oaid",oaidParameters.get("oaid"));
			}

			// This is the local UUID stored under the userId key, not the server-assigned
			// trackUserId used by trackEventI.
			json.put("user_id",getUserId(yhConfig.context));
			json.put("sdk_version", YHInstance.getInstance().getSdkVersion());
			json.put("model", Build.MODEL);
			json.put("os", Build.VERSION.RELEASE);
			json.put("event_name",event.eventName);
			json.put("deep_link",YHInstance.getInstance().getDeepLink());
			if(YHLogin.getInstance().getAccountId() != null)
			{
				json.put("account_id",YHLogin.getInstance().getAccountId());
			}

			// Failures are only printed; the payload is not kept or retried.
			HTTPTools.post(trackUri, json.toString(),
					new HttpDataResponse<OldResult>() {
						@Override
						public void onError(Exception e) {
							e.printStackTrace();
						}

						@Override
						public void onSuccess(OldResult result) {
							logger.debug("yhtrack success code = "+result.getCode());
						} });

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void trackEventI(YHEvent event){

		long now = System.currentTimeMillis();
		
		// The counter changes only inside executor jobs, so updates never overlap.
		activityState.eventCount++;

		JSONObject json = new PackageBuilder(yhConfig, deviceInfo, activityState).getEventParameters(event,false);

		try {
			// userId stays null until the server assigns one, and then org.json leaves user_id out
			// of the body.
			json.put("user_id",userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		String url = null;
		// Only the exact string "production" picks the production endpoint; any other value, null
		// included, goes to the test endpoint.
		if("production".equals(yhConfig.environment))
		{
			url = "https://app.track.example/api/sdk/v1/event";
		}
		else
		{
			url = "https://pub-test.track.example/api/sdk/v1/event";
		}

		HTTPTools.post(url, json.toString(),new HttpDataResponse<Result<EventData>>() {
					@Override
					public void onError(Exception e) {
						e.printStackTrace();
					}

					@Override
					public void onSuccess(Result<EventData> result) {
						// A stored id is rewritten only when the server returns a non-null id that
						// differs from the current one; the same id causes no write.
						if (result.isSuccess()) {
							if (result.getData().getUserId() != null) {
								if (userId == null) {
									userId = result.getData().getUserId();
									saveUserId();
								} else if (!userId.contentEquals(result.getData().getUserId())) {
									userId = result.getData().getUserId();
									saveUserId();
								}
							}
						}
					}
				});
	}

	@Override
	public void trackEvent(final YHEvent event) {
		// Both sends run in one job, the main event first and then the app_open payload.
		executor.submit(new Runnable() {
			@Override
			public void run() {
				trackEventI(event);
				trackOldEvent(event);
			}
		});
	}

	@Override
	public boolean isEnabled() {
		return false;
	}

	@Override
	public void setEnabled(boolean enabled) {

	}

	@Override
	public void onResume() {

	}

	@Override
	public void onPause() {

	}

	@Override
	public String getAdid() {
		return null;
	}

	@Override
	public YHConfig getYHConfig() {
		return yhConfig;
	}

	@Override
	public Context getContext() {
		return null;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	@Override
	public YHAttribution getAttribution() {
		return null;
	}

	@Override
	public void teardown() {

	}

	/**
	 * The constructor sets these flags; the methods below only read them, several as negations.
	 */
	public class InternalState {
		boolean enabled;
		boolean offline;
		boolean background;
		boolean delayStart;
		boolean updatePackages;
		boolean firstLaunch;
		boolean sessionResponseProcessed;
		boolean firstSdkStart;
		boolean preinstallHasBeenRead;

		public boolean isEnabled() {
			return enabled;
		}
		public boolean isDisabled() {
			return !enabled;
		}
		public boolean isOffline() {
			return offline;
		}
		public boolean isOnline() {
			return !offline;
		}
		public boolean isInBackground() {
			return background;
		}
		public boolean isInForeground() {
			return !background;
		}
		public boolean isInDelayedStart() {
			return delayStart;
		}

		public boolean isNotInDelayedStart() {
			return !delayStart;
		}
		public boolean itHasToUpdatePackages() {
			return updatePackages;
		}
		public boolean isFirstLaunch() {
			return firstLaunch;
		}
		public boolean isNotFirstLaunch() {
			return !firstLaunch;
		}
		public boolean hasSessionResponseNotBeenProcessed() {
			return !sessionResponseProcessed;
		}
		public boolean hasFirstSdkStartOcurred() {
			return firstSdkStart;
		}
		public boolean hasFirstSdkStartNotOcurred() {
			return !firstSdkStart;
		}
		public boolean hasPreinstallBeenRead() {
			return preinstallHasBeenRead;
		}
	}

	private void saveUserId()
	{
		SharedPreferences sp = yhConfig.context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("trackUserId",userId);
		// commit writes synchronously, on the thread running the server callback.
		edit.commit();
	}

	private void loadUserId()
	{
		SharedPreferences sp = yhConfig.context.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		// null when no id was ever saved, so events are sent without user_id until the first
		// response that carries one.
		userId = sp.getString("trackUserId",null);
	}

	/**
	 * Returns the locally stored UUID, creating and saving one on the first call.
	 */
	public static String getUserId(Context ctx)
	{
		String uid = ctx.getSharedPreferences("userInfo",Context.MODE_PRIVATE).getString("userId",null);
		if(uid ==null)
		{
			uid = createUserId(ctx);
		}

		return uid;
	}

	private static String createUserId(Context ctx)
	{
		// A 36-character UUID with its four dashes removed leaves 32 hex characters.
		String uid = UUID.randomUUID().toString().replaceAll("-","");
		SharedPreferences.Editor edit = ctx.getSharedPreferences("userInfo",Context.MODE_PRIVATE).edit();
		edit.putString("userId",uid);
		edit.commit();

		return uid;
	}

	@Override
	public ActivityState getActivityState() {
		return null;
	}

	@Override
	public SessionParameters getSessionParameters() {
		return null;
	}

	@Override
	public void setDeepLink(String deepLink) {
		this.deepLink = deepLink;
	}

	@Override
	public String getSSid() {
		// Returns the server-assigned tracking id, which is null until one has been stored.
		return userId;
	}
}
