/*
 * Keeps one shared instance that gets a single position fix through the map SDK's location
 * manager, reverse-geocodes it, and writes longitude, latitude, city, a shortened address and the
 * fix time into GlobalApplication fields. getCurrentLocation registers a listener and starts the
 * map manager. A non-null fix starts a reverse geocode, and its callback notifies the
 * LocationComplate listener and the Handler. It then calls removeLocationListener, which
 * unregisters the listener, stops the map manager and clears the shared instance, so the next
 * getInstance builds a fresh one. No request is made unless GlobalApplication's map manager
 * already exists. getLocationCity is a separate lookup through the platform Geocoder.
 */
package com.dalmelio.paipaikan.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.dalmelio.paipaikan.dao.PositionsDao;
import com.dalmelio.paipaikan.page.GlobalApplication;
import com.dalmelio.paipaikan.page.R;
import com.dalmelio.paipaikan.vo.PositionVO;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationHelper {
	/**
	 * getInstance creates this only while it is null, so the Context and Handler from the first
	 * call are kept, and later arguments are ignored until removeLocationListener clears it.
	 */
	private static LocationHelper locationHelper;
	private Context context;
	private MKLocationManager locationManager;
	private LocationListener mLocationListener;
	private GlobalApplication globalApplication;
	private PositionsDao dao;
	/**
	 * The what value sent to the Handler after a reverse geocode returns a result.
	 */
	public static final int POS_SUCCESS = 256;
	private Handler handler;
	private LocationComplate locationComplate;
	private PlaceRecordComplateListener placeRecordComplateListener;
	
	public void setLocationComplate(LocationComplate locationComplate) {
		this.locationComplate = locationComplate;
	}
	
	public void setPlaceRecordComplateListener(
			PlaceRecordComplateListener placeRecordComplateListener) {
		this.placeRecordComplateListener = placeRecordComplateListener;
	}

	private LocationHelper(Context context){
		this.context = context;
		// Casts the application context, so the app's Application class must be GlobalApplication,
		// or a ClassCastException is thrown.
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
		this.dao = new PositionsDao(context);
	}
	
	private LocationHelper(Context context,Handler handler){
		this.context = context;
		this.handler = handler;
		this.globalApplication = (GlobalApplication) context.getApplicationContext();
	}
	
	public static LocationHelper getInstance(Context context){
		if(locationHelper == null){
			locationHelper = new LocationHelper(context);
		}
		return locationHelper;
	}
	public static LocationHelper getInstance(Activity activity,Handler handler){
		if(locationHelper == null){
			locationHelper = new LocationHelper(activity,handler);
		}
		return locationHelper;
	}

	/**
	 * Besides unregistering the current listener, it stops the shared map manager and drops the
	 * shared instance, so callers must call getInstance again afterwards.
	 */
	public void removeLocationListener(){
		if(locationManager!=null){
			locationManager.removeUpdates(mLocationListener);
		}
		if(globalApplication.bMapManager!=null){
			globalApplication.bMapManager.stop(); 
		}
		locationHelper = null;
	}
	
	/**
	 * getInstance returns any existing instance, so the context passed here is used only when none
	 * exists. Exceptions from starting the request are printed, not thrown.
	 */
	public void onStart(Context context) {
		locationHelper = getInstance(context);
		try {
			locationHelper.getCurrentLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void getCurrentLocation() {
		if(globalApplication.bMapManager == null){
			
		}
		// A new listener is built on each call, and only the latest one is kept in
		// mLocationListener for removeUpdates.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) { 
					final double jd = location.getLongitude(); 
					final double wd = location.getLatitude();
					globalApplication.jd = String.valueOf(jd);
					globalApplication.wd = String.valueOf(wd);
					// GeoPoint takes integer microdegrees. A latitude of 39.915 becomes 39915000;
					// the int cast truncates toward zero.
					GeoPoint geoPoint = new GeoPoint((int) (location
							.getLatitude() * 1E6), (int) (location
							.getLongitude() * 1E6)); 
					MKSearch mSearch = new MKSearch(); 
					// Returns before location_state is set when the map manager is gone, but jd
					// and wd have already been updated.
					if(globalApplication.bMapManager == null)return;
					mSearch.init(globalApplication.bMapManager, new MKSearchListener() {
						@Override 
						public void onGetAddrResult(MKAddrInfo result,
								int iError) {
							if(result!=null){ 
								String city =result.addressComponents.city;
								// Drops a trailing 市, so 杭州市 is stored as 杭州.
								if(city.endsWith("市")){
									city = city.substring(0,city.length()-1);
								}
								
								// 尚未保存城市名时记录当前城市
								String cityName= globalApplication.getByStore("cityName");
								// Only the first city found is persisted. Later fixes update
								// cityName in memory only, leaving any stored value unchanged.
								if(TextUtils.isEmpty(cityName)){
									globalApplication.saveByStore("cityName", city);
								}
								globalApplication.cityName = city;
								String addr = result.strAddr;
								// Keeps the text up to and including the first 路, so 中山路88号
								// becomes 中山路. Addresses without 路 are kept whole.
								if(!TextUtils.isEmpty(addr) && addr.contains("路")){
									addr = addr.substring(0,addr.indexOf("路")+1);
								}
								globalApplication.address = addr;
								globalApplication.locationTime = System.currentTimeMillis();
								if(locationComplate!=null){
									locationComplate.onLocationComplate(jd,wd,city,addr);
								}
								if(handler!=null){
									handler.sendEmptyMessage(POS_SUCCESS);
								}
								// Unregisters and clears the shared instance after reporting,
								// which makes each request one-shot. A null result reports nothing
								// and leaves the listener registered.
								removeLocationListener();
								if(globalApplication.bMapManager!=null){
									globalApplication.bMapManager.stop();
								}
							}
						} 
						
						@Override
						public void onGetSuggestionResult(
								MKSuggestionResult arg0, int arg1) {
							
						}
						
						@Override
						public void onGetPoiResult(MKPoiResult arg0, int arg1,
								int arg2) {
							
						}
						
						@Override
						public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
								int arg1) {
							
						}
						
						@Override
						public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
							
						}
						
						@Override
						public void onGetTransitRouteResult(MKTransitRouteResult arg0,
								int arg1) {
							
						}
						
						@Override
						public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
								int arg1) {
							
						}
						}); 
					// The answer arrives later in onGetAddrResult. Only a non-null result is
					// checked; iError is not.
					mSearch.reverseGeocode(geoPoint); 

				} else {
					// A null fix uses the city name from resources and leaves the listener
					// registered.
					globalApplication.cityName = context.getResources().getString(R.string.current_city);
					Toast.makeText(context, "没有获取到GPS信息", Toast.LENGTH_LONG).show();
				}
				// Set for null and non-null fixes alike, before the reverse geocode has answered.
				globalApplication.location_state = 2;
			} 
		};
		
		if (globalApplication.bMapManager!=null){
			locationManager = globalApplication.bMapManager.getLocationManager();
			// Short-circuit evaluation tries providers 2, 1, then 0 and stops at the first one
			// enableProvider accepts.
			if(locationManager.enableProvider(2)
					|| locationManager.enableProvider(1)
					|| locationManager.enableProvider(0)
					|| locationManager.enableProvider(0)
					|| locationManager.enableProvider(1)
            ) {
				// A state of 1 means updates have been requested but no fix has arrived yet.
				globalApplication.location_state = 1;
		    	locationManager.requestLocationUpdates(mLocationListener);
		    	globalApplication.bMapManager.start(); 
		    }else{
		    	//没有可用的定位方式
				Toast.makeText(context, "不能获取GPS信息！", Toast.LENGTH_LONG).show(); 
			    // With no provider, the state becomes 0, and the city, longitude and latitude are
			    // taken from string resources.
			    globalApplication.location_state = 0;
			    globalApplication.cityName = context.getResources().getString(R.string.current_city);
			    globalApplication.jd = context.getResources().getString(R.string.jd);
			    globalApplication.wd = context.getResources().getString(R.string.wd);
		    	return;
		    }
		} 
	}
	
	/**
	 * Asks the platform Geocoder for at most one address on the calling thread and returns the
	 * first address's locality, which can be null. It returns an empty string when there is no
	 * result or an IOException occurs.
	 */
	public String getLocationCity(double latitude, double longitude) {
		// 城市名
		String cityName = "";
	    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
	    // 返回的地址列表
	    List<Address> adds;
		try {
			adds = geocoder.getFromLocation(latitude, longitude, 1);
			if (adds != null && adds.size() > 0) {
			    for(Address add : adds) {
			        // 获取城市名字
			        cityName = add.getLocality();
			        return cityName;
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	    return cityName;
	}
	
	private void saveLocation(double jd,double wd,String cityName,String address){
		Date date = new Date();
		final PositionVO vo = new PositionVO();
		vo.jd = jd;
		vo.wd = wd;
		vo.place = address;
		vo.appNum = "pubMapInfo";
		vo.date = DateUtil.dateToString2(date);
		vo.time = DateUtil.dateToHHmm(date);
		vo.lastEditTime = DateUtil.dateToString(date);
		PositionVO preVO = dao.findLastPositionInDate(vo.date);
		//距离上个点的距离大于500米
		if(preVO==null || GPSUtil.getDistance(vo.wd,vo.jd,preVO.wd,preVO.jd)>500) {
			if(dao.save(vo) != -1){
				globalApplication.saveByStore("preRecordTime", System.currentTimeMillis());
			}else{
				Toast.makeText(globalApplication, "保存出错", Toast.LENGTH_SHORT).show();
			}
		}else{
			//如果500米以内，停留时间延时
			long preRecoderTime = globalApplication.getLongByStore("preRecordTime");
			preVO.stayTime += System.currentTimeMillis()-preRecoderTime;
			if(dao.update2(preVO) < 0){
				Toast.makeText(globalApplication, "更新位置出错", Toast.LENGTH_SHORT).show();
			}else{
				globalApplication.saveByStore("preRecordTime", System.currentTimeMillis());
			}
		}
	}
	/**
	 * Called from the reverse geocode callback with the raw fix and the trimmed city and address,
	 * before the Handler message is sent.
	 */
	public interface LocationComplate{
		void onLocationComplate(double jd,double wd,String cityName,String address);
	}
	public interface PlaceRecordComplateListener{
		void onPlaceRecordComplate(double jd,double wd,String cityName,String address);
	}
}
