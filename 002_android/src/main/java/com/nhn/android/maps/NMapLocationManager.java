package com.nhn.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.nhn.android.maps.maplib.NGeoPoint;
import com.nhn.android.maps.opt.MapProjection;
import com.nhn.android.maps.opt.SystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Receives native GPS and network updates directly as a LocationListener, and fused updates
 * through fusedListener when a fused manager exists. Every fix ends in onLocationChanged, which
 * decides whether to adopt it and notify listeners. The handler binds to the looper of the
 * constructing thread, so construct this object on a thread with a Looper; all runnables run
 * there.
 */
public class NMapLocationManager implements LocationListener {

	public interface OnLocationChangeListener {
		/**
		 * 지도 상의 현재 위치가 변경되면 호출된다.
		 * 
		 * @return 이 리스너를 그대로 사용하고자 할 때에는 true를 반환하고, 리스너를 해제하고자 할 때에는 false를 반환한다.
		 */
		public boolean onLocationChanged(NMapLocationManager locationManager, NGeoPoint myLocation);

		/**
		 * 현재 위치 업데이트 요청 후 time out되면 호출된다.
		 */
		public void onLocationUpdateTimeout(NMapLocationManager locationManager);
		
		/**
		 * 지원 영역을 벗어난 현재 위치를 가져올 경우 호출된다.
		 */
		public void onLocationUnavailableArea(NMapLocationManager locationManager, NGeoPoint nGeoPoint);
	}

	/**
	 * Set to true in enableMyLocation only when at least one enabled GPS or network provider was
	 * found, and set to false in disableMyLocation. Callbacks that arrive while it is false are
	 * dropped.
	 */
	private volatile boolean myLocationEnabled = false; // 현재 Provider에서 현재 위치 추적 기능 사용 여부
	
	private final LocationManager locationManager;
	private FusedLocationManager fusedManager;
	private boolean fusedConnected;
	private final List<OnLocationChangeListener> listeners = new LinkedList<OnLocationChangeListener>(); // 현재 위치 변경 리스너

	private static boolean debugLogEnabled = false;
	private static boolean debugHeaderWritten = false;

	private volatile Location lastLocationFix = null; // 최근 채택된 위치
	private long lastUpdateTime = 0; // 최근 위치를 업데이트한 시각
	private volatile NGeoPoint myLocation = null; // 현재 위치
	private volatile NGeoPoint previousLocation = null; //	바로 직전 위치
	private Location lastLocation; // 최근 적용된 last known 위치
	private volatile boolean locationFixed = false; // 한번 이상 현재 위치가 업데이트된 경우 설정
	/**
	 * A fix counts as recent when its time is 0 to 30000 ms before the time passed to
	 * applyLocation.
	 */
	private boolean recentFix; // 적용된 last known 위치가 30초 이내의 것인지 여부

	/**
	 * While this is true, isBetterLocation uses the simple provider-and-time rules; nothing here
	 * changes it.
	 */
	private static boolean useSimpleComparison = true;

	private volatile boolean waitingForFix = false; // 빠른 위치 업데이트 대기 여부
	private long startTime = 0; // update 요청 시작 시각
	private long updateInterval = 1000; // 위치 updated event를 받을 최소 시간 간격 - 1초
	private float distanceFilter = 1.5f; // 위치 updated event를 받을 최소 거리 간격 - 1.5m
	/**
	 * The staleness runnable fires startTimeout + 3000 ms after enabling, which is 5000 ms with
	 * this default.
	 */
	private long startTimeout = 2 * 1000; // update 요청 후의 빠른 위치 업데이트 대기 시간 간격 
	private float startAccuracy = 50; // 위치 갱신 요청 후 최초의 위치 업데이트 대기를 해제하는 accuracy

	public NMapLocationManager(Context context) {
		this(context, false);
	}
	
	/**
	 * 
	 * @param context
	 * @param useFused : true이면, Google Play Services가 있을 때 FusedLocationManager로 위치를 업데이트 받습니다.
	 */
	public NMapLocationManager(Context context, boolean useFused) {
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

		// Google Play Service로 현재 위치를 가져오기
		if(useFused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			try {
				final Class<?> locationRequestKlass = Class.forName("com.google.android.gms.location.LocationRequest");
				if(locationRequestKlass != null) {
					// Class.forName throws when the Play Services location classes are absent, so
					// fusedManager stays null and only native providers are used.
					fusedManager = new FusedLocationManager(context, fusedListener);
				}
			} catch (Exception e) {
				Log.w("NMapLocationManager", "com.google.android.gms package does not found...");	
			} // try-catch
		}
	}
	
	/**
	 * 지도 상의 현재 위치가 변경될 때 호출될 리스너를 등록한다.
	 */
	public synchronized void setOnLocationChangeListener(OnLocationChangeListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * 등록된 리스너를 삭제한다.
	 */
	public synchronized void removeOnLocationChangeListener(OnLocationChangeListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * 등록된 리스너 컬렉션을 반환한다.
	 * 
	 * @return 리스너 컬렉션 (null이 아님)
	 */
	public final synchronized List<OnLocationChangeListener> getLocationChangeListenrs() {
		// Returns the internal list, not a copy, so additions made through it skip the duplicate
		// check.
		return listeners;
	}

	/**
	 * 위치 갱신 주기를 설정한다.
	 * 
	 * @param minTime : 위치 updated event를 받을 최소 시간 간격 (ms 단위의 시간)
	 * @param minDistance : 위치 updated event를 받을 최소 이동 거리 (m 단위의 길이)
	 */
	public void setUpdateFrequency(long minTime, float minDistance) {
		// Native providers receive these values only in enableMyLocation, so a change reaches them
		// on the next enable; the fused manager gets them at once.
		updateInterval = minTime;
		distanceFilter = minDistance;

		if(fusedManager != null) {
			fusedManager.setUpdateFrequency(updateInterval, minDistance);
		}
	} // setUpdateFrequency
	
	/**
	 * 빠른 위치 업데이트 대기 시간을 설정한다.
	 */
	public void setStartTimeout(long timeout) {
		startTimeout = timeout;
	}
	
	/**
	 * 
	 * @param accuracy : 시작 직후 대기 시간 동안에는 accuracy가 이 값보다 나쁜 위치를 사용하지 않는다.
	 */
	public void setStartAccuracy(float accuracy) {
		startAccuracy = accuracy;
	}
	
	/**
	 * 위치 정보 제공자(GPS 또는 NETWORK_PROVIDER 등)가 있는지 확인한다.
	 * 
	 * @param context
	 * @return 하나라도 있으면 true를, 하나도 없으면 false를 반환한다.
	 */
	public static boolean hasLocationProvider(Context context){
		LocationManager tempLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		if (tempLocationManager == null) {
			return false;
		}

		List<String> providers = tempLocationManager.getAllProviders();
		// Only enabled GPS or network providers count; passive and other providers are ignored.
		for (String provider : providers) {
			if (tempLocationManager.isProviderEnabled(provider) == false)
				continue;
			
			if(provider.equals(LocationManager.GPS_PROVIDER) || provider.equals(LocationManager.NETWORK_PROVIDER)) {
				return true;
			}
		} // for

		return false;
	} // hasLocationProvider

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/**
	 * 현재 위치 추적 기능을 활성화한다.
	 * 
	 * @param skipLastKnownLocation
	 *            true인 경우 이미 저장된 위치 정보를 사용하지 않고 '조금이라도 최신' 위치 정보를 얻어온다.
	 */
	public synchronized boolean enableMyLocation(boolean skipLastKnownLocation) {
		final String method = "enableMyLocation";

		// 이미 현재 위치 탐색 모드인 경우...
		if (myLocationEnabled == true) {
			// A second enable does not re-register providers. It replays the adopted fix to
			// listeners, or restarts the 15 second timeout if nothing has been adopted yet.
			if (isMyLocationFixed() && lastLocationFix != null) {
				// 이미 내 위치를 가져오고, 마지막으로 성공한 정보가 있으면, listener에 채움 
				onLocationChanged(lastLocationFix);
				
			} else if (!locationFixed) {
				handler.removeCallbacks(timeoutRunnable);
				handler.postDelayed(timeoutRunnable, 15000);
				// 아직 한번도 정보를 수신하지 못했으면, 아래 loop 타지 않고, 그대로 Listener 등록을 유지	
			}
			
			return true;

		} // if-if

		// net과 gps 별로, last known location을 받아옴
		
		if (locationManager == null) {
			return false;
		}

		// 활성화된 Provider가 하나라도 있어야 추적 모드 활성화
		final List<String> providers = locationManager.getAllProviders();
		
		if (providers == null || providers.size() < 1) {
			return false;
		}
		
		Location currentBest = null;
		final long now = Calendar.getInstance().getTime().getTime();
		
		// Sized for all providers, but only the first idx slots are filled, so later code reads
		// indices 0 to idx - 1 only.
		Location[] tempLsLastKnown = new Location[providers.size()];
		
		int idx = 0;

		for (String providerName : providers) {
			
			boolean isProviderEnabled = locationManager.isProviderEnabled(providerName);
			
			// Updates are requested for GPS and network even when the provider is disabled. If
			// none of them turns out to be enabled, the updates are removed again below.
			if(providerName.equals(LocationManager.GPS_PROVIDER) || providerName.equals(LocationManager.NETWORK_PROVIDER)) {	
				// 클라이언트로부터 받은 위치 변경 주기와 최소 변경 거리를 조건으로 업데이트를 요청합니다.
				locationManager.requestLocationUpdates(providerName, updateInterval, distanceFilter, this);
				
			} else {
				continue;
			}
			
			if(isProviderEnabled == false) {
				continue;
			} else {
				myLocationEnabled = true;
			}
			
			Location currentLastKnown = locationManager.getLastKnownLocation(providerName);
			
			// 얻어진 최신 위치 정보를 로그로 남김
			if (currentLastKnown != null) {
				logLocation(currentLastKnown, -9);
			}

			// skip 요청 되지 않고, 위치 정보를 가져온 값만 tempLsLastKnown에 추가 
			if (skipLastKnownLocation == false && currentLastKnown != null) {
				try {
					tempLsLastKnown[idx++] = currentLastKnown;
				} catch (Exception e) {
					Log.w("NMapLocationManager", method + ": Couldn't get provider for " + providerName );
				}
				
			}
		} // for-loop

		// 설정된 provider가 없으면, 위치 추적 기능이 동작 중이 아님으로 리턴
		if (myLocationEnabled == false) {
			// Location의 업데이트를 종료합니다.
			locationManager.removeUpdates(this);
			
			Log.w("NMapLocationManager", method + ": None of the desired Location Providers are available.");
			return false;
		}

		// 설정된 provider가 하나라도 있으면, Fast update가 적용될 수도 있게 native update는 지속
		// startTimeout + 3초 후에도 대기 중이면 마지막 위치로 다시 처리함
		startTime = Calendar.getInstance().getTime().getTime();
		// Until an accurate enough fix arrives, onLocationChanged records fixes but holds them
		// back from listeners. staleFixRunnable ends the wait and replays the last recorded fix.
		waitingForFix = true;
		
		if (waitingForFix) {
			handler.postDelayed(staleFixRunnable, (startTimeout + 3000));
		}

		// The previous session's state is cleared before the last known location is applied, so
		// isBetterLocation and the 60 second rule start fresh.
		lastLocationFix = null;
		lastUpdateTime = 0;
		lastLocation = null;
		recentFix = false;

		// 위치가 준비 되지 않았더라도 15초 동안 시도
		handler.postDelayed(timeoutRunnable, 15000);

		if (idx > 0) {
			// 기존 최신 정보를 시각 순으로 정렬하고, 그중에서 가장 좋은 위치를 결정
			Arrays.sort(tempLsLastKnown, 0, idx, new LocationTimeComparator());

			for (int i = 0; i < idx; i++) {
				final Location temp = tempLsLastKnown[i];
				
				if(temp != null) {
					// 얻어진 최신 위치 정보를 로그로 남김
					logLocation(temp, -8);	
				}

				// location을 업데이트해야 할 것인가 판단  
				if (isBetterLocation(temp, currentBest)) {
					currentBest = temp;
				}
			} // for-loop
		}
		
		if (currentBest != null) {
			// now was read before providers were queried, so recency is measured against the start
			// of this call.
			applyLocation(currentBest, now);
		}

		// Google Play Service를 이용한 현재 위치가 지원되는 단말 환경에서는 FusedManager를 동작시킵니다.
		if(fusedManager != null) {
			// Reset so that disableMyLocation removes native updates unless the fused manager has
			// reported a connection.
			fusedConnected = false;
			fusedManager.start();
		}

		return myLocationEnabled;
	} // enableMyLocation

	/**
	 * Adopts a last known location. It keeps a copy in lastLocation, marks it recent if its time
	 * is 0 to 30 s before currentTime, and then runs it through onLocationChanged. Example:
	 * currentTime 100000 and fix time 75000 give an age of 25000 ms, so recentFix becomes true. A
	 * fix time later than currentTime never counts as recent.
	 */
	private void applyLocation(final Location location,	final long currentTime) {
		// 얻어진 위치 정보를 로그로 남김
		logLocation(location, -7);
		
		lastLocation = new Location(location);

		final long fixTime = location.getTime();
		
		if ((currentTime - fixTime) <= 30000 && currentTime >= fixTime) {
			recentFix = true;
		}
		
		onLocationChanged(lastLocation);
	} // applyLocation

	/**
	 * 현재 위치 추적 기능을 비활성화한다.
	 */
	public synchronized void disableMyLocation() {

		if (myLocationEnabled == false) {
			return;
		}

		if (locationManager == null) {
			return;
		}

		// fused가 연결된 경우에는 native 업데이트가 이미 해제되어 있다.
		if(fusedConnected == false) {
			locationManager.removeUpdates(this);
		}

		if(fusedManager != null) {
			fusedManager.stop();
		}

		myLocationEnabled = false;
		myLocation = null;
		previousLocation = null;
		locationFixed = false; // 위치 정보를 업데이트한 적이 있는지 초기화한다.

		// Both runnables are removed, so no timeout or replay fires after tracking stops.
		handler.removeCallbacks(timeoutRunnable);
		waitingForFix = false;
		handler.removeCallbacks(staleFixRunnable);
	}

	public Location getLastLocationFix() {
		return lastLocationFix;
	}

	/**
	 * 현재 위치 정보를 반환한다.
	 * 
	 * @return 위치 추적 기능을 사용하지 않거나, 아직 한번도 위치 정보가 업데이트되지 않았을 때에는 null을 반환한다.
	 */
	public NGeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * 한번 이상 현재 위치가 업데이트되었는지 확인한다.
	 */
	public boolean isMyLocationFixed() {
		return myLocation != null;
	}
	
	/**
	 * 바로 직전 이전의 위치 정보를 반환한다.
	 * 
	 * @return 위치 추적 기능을 사용하지 않거나, 아직 한번도 위치 정보가 업데이트되지 않았을 때에는 null을 반환한다.
	 */
	public NGeoPoint getPreviousLocation() {
		return previousLocation;
	}
	
	/**
	 * 주어진 좌표가 최근 적용된 last known 위치와 같은지 확인한다.
	 */
	public boolean isLastKnownLocation(NGeoPoint nGeoPoint) {
		boolean returnValue = false;

		// Uses exact double comparison, so only a point built from lastLocation's own coordinates
		// matches. isBetterLocation may already have cleared lastLocation, in which case this
		// returns false.
		if(lastLocation != null && lastLocation.getLongitude() == nGeoPoint.longitude && lastLocation.getLatitude() == nGeoPoint.latitude) {
			returnValue = true;
		}

		return returnValue;
	}
	
	/**
	 * Decides whether location should replace currentBestLocation. A null location never wins. A
	 * null current best, or one identical to location, always yields true. As a side effect,
	 * lastLocation is cleared when it differs from a non-null current best.
	 */
	private boolean isBetterLocation(final Location location, Location currentBestLocation) {
		if (location == null) {
			// 비교할 새 위치가 없음
			return false;
		}

		// 최근 위치가 현재 최적 위치와 같으면 비교 대상에서 제외하고, 다르면 최근 위치를 해제한다.
		if(lastLocation != null && currentBestLocation != null) {
			// When the current best is the applied last known location, it is treated as absent,
			// so any real fix replaces it.
			if(lastLocation == currentBestLocation) {
				currentBestLocation = null;
			} else {
				lastLocation = null;
			}
		}
		
		if (currentBestLocation != null && location != currentBestLocation) {
			if(useSimpleComparison == false ) {
				final long timeDelta = location.getTime() - currentBestLocation.getTime();
				boolean isSignificantlyNewer = timeDelta > 60000;
				final boolean isSignificantlyOlder = timeDelta < -60000;
				 final boolean isNewer = timeDelta > 0;
				
				 if(lastUpdateTime > 0 && Calendar.getInstance().getTime().getTime() - lastUpdateTime > 60000) {
					isSignificantlyNewer = true;
				}
				

				// If it's been more than one minute since the current location, use the new location
				// because the user has likely moved
				if (isSignificantlyNewer) {
					return true;
				} else if (isSignificantlyOlder) {
					return false;
				}

				// Check whether the new location fix is more or less accurate
				final int accuracyDelta = (int)(location.getAccuracy() - currentBestLocation.getAccuracy());
				final boolean isLessAccurate = accuracyDelta > 0;
				final boolean isMoreAccurate = accuracyDelta < 0;
				final boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				final boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					return true;
				} else if (isNewer && !isLessAccurate) {
					return true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					return true;
				}
				return false;
			} else {
				// simple check
				if(location.getProvider().equals( LocationManager.GPS_PROVIDER )) {
					return true;
				}
				
				if(lastUpdateTime > 0 && Calendar.getInstance().getTime().getTime() - lastUpdateTime > 60000) {
					return true;
				} else if(currentBestLocation.getProvider().equals( LocationManager.GPS_PROVIDER ) && lastUpdateTime > 0 && Calendar.getInstance().getTime().getTime() - lastUpdateTime < 20000) {
					return false;
				}
				
				// 이전 위치 정보 accuracy 와 아주 크게 다를 때 (200 정도) 는 업데이트 하지 않음
				if(location.getAccuracy() - currentBestLocation.getAccuracy() > 200) {
					return false;
				}
				
				// GPS가 아닌 provider에서 다른 provider로 바뀌고 최근 업데이트 후 20초가 지나지 않았으면, accuracy가 더 나쁠 때 업데이트하지 않음
				if(currentBestLocation.getProvider().equals( LocationManager.GPS_PROVIDER ) == false  && location.getProvider().equals( currentBestLocation.getProvider()  ) == false && lastUpdateTime > 0 && Calendar.getInstance().getTime().getTime() - lastUpdateTime < 20000) {
					if(location.getAccuracy() - currentBestLocation.getAccuracy() >  0) {
						return false;
					}
				}

				return true;
			}
		}

		// 비교할 현재 위치가 없으면 새 위치를 사용
		return true;
	}

	/** Checks whether two providers are the same */
	private boolean isSameProvider(final String provider1, final String provider2) {
		if (provider1 == null) {
			return provider2 == null;
		}
		if(provider1.equals(provider2)) {
			return true;
		} else {
			// A GPS first provider counts as the same as any second provider.
			if(provider1.equals(LocationManager.GPS_PROVIDER)) {
				return true;
			}
		}
		
		return false;
	} // isSameProvider

	/**
	 * Decides whether a fix may end the initial wait. A last known location older than 30 s never
	 * does, and a fix worse than 200 m never does. A fix worse than startAccuracy but within 200 m
	 * is held back only until startTimeout has passed since enabling, and the staleness check is
	 * rescheduled for the remaining time. Example: accuracy 120 m, 500 ms after start, with
	 * startTimeout 2000, reschedules the check for 1500 ms later.
	 */
	private boolean isAccurateEnough(Location location) {
		
		if ( ( lastLocation == location ) && recentFix == false ) {
			return false;
		}
		
		if(location.getAccuracy() > startAccuracy) {
			
			if(startTime > 0  && location.getAccuracy() <= 200) {
				final long now = Calendar.getInstance().getTime().getTime();
				final long age = now - startTime;
	
				if (age > 0 && age < startTimeout) {
					handler.removeCallbacks(staleFixRunnable);
					handler.postDelayed(staleFixRunnable, startTimeout - age);
					return false;
				}
				return true;
			} // if
			return false;
		} // if
		
		return true;
	} // isAccurateEnough

	/** LocationListener 구현체 */
	public synchronized void onLocationChanged(Location location) {

		if (!myLocationEnabled) {
			// 현재 위치 정보 요청 설정이 해제된 후 호출된 경우
			logLocation(location, -3);
			return;
		}

		// Out-of-area fixes set myLocation but not previousLocation or lastLocationFix. Listeners
		// hear of them through the handler, not through onLocationChanged.
		if (!MapProjection.isInGeoBounds(location.getLongitude(), location.getLatitude())) {

			// 지원 영역 밖의 위치는 현재 위치로만 저장하고, 리스너에 영역 밖임을 알린다.
			Log.w("NMapLocationManager", "onLocationChanged: Invalid location=" + location.getLongitude() + ", " + location.getLatitude() + ", accuracy=" + location.getAccuracy());
			
			myLocation = new NGeoPoint(location.getLongitude(), location.getLatitude());
			handler.post(unavailableAreaRunnable);
			
			// 얻어진 위치 정보를 로그로 남김
			logLocation(location, -2);

			return;
		}

		if (!isBetterLocation(location, lastLocationFix)) {
			logLocation(location, -1);
			return;
		}

		// Recorded before the accuracy check, so staleFixRunnable can replay a fix that was held
		// back.
		lastLocationFix = location;
		lastUpdateTime = Calendar.getInstance().getTime().getTime();

		if (waitingForFix) {
			if (!isAccurateEnough(location)) {
				logLocation(location, 0);
				
				return;
			}
			
			waitingForFix = false;
			handler.removeCallbacks(staleFixRunnable);
		}

		if (!locationFixed) {
			locationFixed = true; // 첫 위치 업데이트 완료. 위치 정보 요청 타임아웃 처리 취소.
			handler.removeCallbacks(timeoutRunnable);
		}

		previousLocation = myLocation;
		myLocation = new NGeoPoint(location.getLongitude(), location.getLatitude());

		// Listeners that return false are removed here; all listeners run while this object is
		// locked.
		final Iterator<OnLocationChangeListener> iterator = listeners.iterator();

		while (iterator.hasNext()) {
			if (!iterator.next().onLocationChanged(this, myLocation)) {
				iterator.remove();
			}
		} // while

		logLocation(location, 1);

	} // onLocationChanged

	/**
	 * 위치 업데이트 요청 후 15초 안에 위치를 얻지 못하면 timeout 콜백을 발생시킨다.
	 */
	private final Handler handler = new Handler();
	/**
	 * Fires the timeout callback only if tracking is still on and no fix has been adopted.
	 */
	private final Runnable timeoutRunnable = new Runnable() {
		public void run() {
			if (isLocationFixed(NMapLocationManager.this) == false && isLocationEnabled(NMapLocationManager.this) == true) {

				notifyLocationUpdateTimeout();

			}

		} // run
	};
	private final Runnable staleFixRunnable = new Runnable() {
		public void run() {
			if (!isWaitingForFix(NMapLocationManager.this)) {
				return;
			} 
			
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}
			
			// The flag is cleared first so the replayed fix skips the accuracy check.
			waitingForFix = false;
			reprocessLastFix();
		} // run
	};
	
	private final Runnable unavailableAreaRunnable = new Runnable() {	
		public void run() {
			
			// Reads myLocation when the runnable runs, which may be newer than the out-of-area
			// point that posted it.
			if (getMyLocationOf(NMapLocationManager.this) == null) {
				return;
			} 
			
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}

			notifyUnavailableArea(getMyLocationOf(NMapLocationManager.this));
		} // run
	};

	/**
	 * Listeners are told from a copy, so one may remove itself or another while they are told.
	 */
	private synchronized void notifyLocationUpdateTimeout() {
		for (OnLocationChangeListener listener : new ArrayList<OnLocationChangeListener>(listeners)) {
			listener.onLocationUpdateTimeout(this);
		}
	}

	private void reprocessLastFix() {
		if (lastLocationFix != null) {
			onLocationChanged(lastLocationFix);
		}
	}

	private synchronized void notifyUnavailableArea(NGeoPoint nGeoPoint) {
		for (OnLocationChangeListener listener : new ArrayList<OnLocationChangeListener>(listeners)) {
			listener.onLocationUnavailableArea(this, nGeoPoint);
		}
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	} // onStatusChanged

	public void onProviderDisabled(String provider) {
	} // onProviderDisabled

	public void onProviderEnabled(String provider) {
	} // onProviderEnabled

	/**
	 * Appends one CSV row per call when debugLogEnabled is set. Mode codes: -9 provider last
	 * known, -8 sorted candidate, -7 applied, -3 after disable, -2 out of area, -1 not better, 0
	 * held back during the wait, 1 delivered.
	 */
	private void logLocation(final Location location, final int mode) {
		if (debugLogEnabled == false) {
			return;
		}

		if (debugHeaderWritten == false) {
			debugHeaderWritten = true;
			
			SystemUtils.appendLog("", "===========================");
			SystemUtils.appendLog("", "latitude,longitude,accuracy,provider,location time,current time,elapsed time,result");
		}

		StringBuilder currentLocation = new StringBuilder();

		currentLocation.append(location.getLatitude());
		currentLocation.append(",");
		currentLocation.append(location.getLongitude());
		currentLocation.append(",");
		currentLocation.append(location.getAccuracy());
		currentLocation.append(",");
		currentLocation.append(location.getProvider());
		currentLocation.append(",");
		
		String strDateLoc = SystemUtils.formatDate(location.getTime(), "MM-dd HH:mm:ss");
		currentLocation.append(strDateLoc);

		currentLocation.append(",");
		String strDateCurrent = SystemUtils.formatDate(Calendar.getInstance().getTime().getTime(), "MM-dd HH:mm:ss");
		currentLocation.append(strDateCurrent);
		
		currentLocation.append(",");
		// Elapsed seconds since enabling; for example, a fix time 3500 ms after startTime logs
		// 3.5.
		currentLocation.append((double)(location.getTime() - startTime)/1000);

		currentLocation.append(",");
		currentLocation.append(String.valueOf(mode));

		SystemUtils.appendLog("", currentLocation.toString());

	} // logLocation

	/**
	 * 위치를 시각 순으로 정렬한다.
	 */
	private class LocationTimeComparator implements Comparator<Location> {

		/**
		 * Orders locations by fix time, older first.
		 */
		public int compare(Location first, Location second) {
			final long firstTime = first.getTime();
			final long secondTime = second.getTime();

			if (firstTime < secondTime) {
				return -1;
			}

			if (firstTime > secondTime) {
				return 1;
			}

			return 0;
		} // compare
	} // locationComparator

	private FusedLocationManager.OnLocationListener fusedListener = new FusedLocationManager.OnLocationListener() {

		@Override
		public void onLocationChanged(FusedLocationManager fusedLocationManager, Location location) {
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}

			if (location != null) {
				NMapLocationManager.this.onLocationChanged(location);
			}
		}

		@Override
		public void onConnected(FusedLocationManager fusedLocationManager, Location location) {
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}

			// Native gps의 검색을 중단합니다.
			if(isFusedConnected(NMapLocationManager.this) == false) {
				setFusedConnected(NMapLocationManager.this, true);
				getLocationManager(NMapLocationManager.this).removeUpdates(NMapLocationManager.this);
			}
			
			// FusedLocationProviderApi로 부터 전달 받은 내 위치가 null이 아닌 경우
			if (location != null) {
				// 이미 적용된 last known 위치가 있으면 일반 위치 변경으로 처리하고, 없으면 last known 위치로 적용합니다.
				if (getLastLocation(NMapLocationManager.this) != null) {	
					NMapLocationManager.this.onLocationChanged(location);
				} else {
					// The fix goes through applyLocation so it is copied into lastLocation and can
					// be marked recent, which lets isAccurateEnough accept it.
					final long currentTime = Calendar.getInstance().getTime().getTime();
					applyLocationFix(NMapLocationManager.this, location, currentTime);
				}
			}
		}

		@Override
		public void onDisconnected(FusedLocationManager fusedLocationManager) {
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}
		}

		@Override
		public void onConnectionFailed(FusedLocationManager fusedLocationManager) {
			if (!isLocationEnabled(NMapLocationManager.this)) {
				return;
			}
		}
	};
	
	private static boolean isLocationEnabled(NMapLocationManager locationManager) {
		return locationManager.myLocationEnabled;
	}

	private static boolean isFusedConnected(NMapLocationManager locationManager) {
		return locationManager.fusedConnected;
	}

	private static void setFusedConnected(NMapLocationManager locationManager, boolean fusedConnected) {
		locationManager.fusedConnected = fusedConnected;
	}

	private static LocationManager getLocationManager(NMapLocationManager locationManager) {
		return locationManager.locationManager;
	}

	private static Location getLastLocation(NMapLocationManager locationManager) {
		return locationManager.lastLocation;
	}

	private static void applyLocationFix(NMapLocationManager locationManager, Location location, long currentTime) {
		locationManager.applyLocation(location, currentTime);
	}

	private static boolean isLocationFixed(NMapLocationManager locationManager) {
		return locationManager.locationFixed;
	}

	private static void notifyTimeout(NMapLocationManager locationManager) {
		locationManager.notifyLocationUpdateTimeout();
	}

	private static boolean isWaitingForFix(NMapLocationManager locationManager) {
		return locationManager.waitingForFix;
	}

	private static void setWaitingForFix(NMapLocationManager locationManager, boolean waitingForFix) {
		locationManager.waitingForFix = waitingForFix;
	}

	private static void reprocessFix(NMapLocationManager locationManager) {
		locationManager.reprocessLastFix();
	}
	
	private static NGeoPoint getMyLocationOf(final NMapLocationManager locationManager) {
		return locationManager.myLocation;
	}

	private static void notifyUnavailableAreaFor(NMapLocationManager locationManager, NGeoPoint nGeoPoint) {
		locationManager.notifyUnavailableArea(nGeoPoint);
	}
}
