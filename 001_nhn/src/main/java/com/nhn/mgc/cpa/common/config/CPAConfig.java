/*
 * Loads a classpath properties resource once, when the singleton is built, into a shared static
 * Properties, and reads the run phase from its "phase" key, falling back to the default phase when
 * the key or the whole resource is absent. The host getters read the same Properties afterwards,
 * so with no resource they return their built-in defaults.
 */
package com.nhn.mgc.cpa.common.config;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class CPAConfig
{	
	private static final String TAG               = "SDKConfig";
    
    private static final String CONFIG_FILENAME   = "/cpa-config.properties";
    private static final Properties properties = new Properties();
    
    private static final String MGC_WEB_HOST_CONFIG_KEY = "mgc-web-host";
    private static final String MGC_API_HOST_CONFIG_KEY = "mgc-api-host";
    
    /**
     * Static fields initialize in textual order, so this must stay below properties; the
     * constructor loads into that field and would otherwise find it null.
     */
    private static CPAConfig instance = new CPAConfig();
    
    public static CPAConfig getInstance(){
    	return CPAConfig.instance;
    }
    
    private CPAPhase phase;
    
    /**
     * 설정 파일을 읽어 프로퍼티와 phase를 초기화함.
     * 설정 파일이 없으면 기본 phase를 사용함.
     */
    private CPAConfig() {
    	
    	InputStream ins = CPAConfig.class.getResourceAsStream(CONFIG_FILENAME);

    	if(ins == null){
    		Log.e(TAG, "can't find "+CONFIG_FILENAME+" file! set phase to default :"+CPAPhase.getDefaultPhase());
    		phase = CPAPhase.getDefaultPhase();
    		return;
    	}
    	
    	try{
			properties.load(ins);
			String phaseProp = properties.getProperty("phase",CPAPhase.getDefaultPhase().toString());
			// valueOf throws IllegalArgumentException for a value matching no constant name, which
			// the IOException handler does not catch.
			phase = CPAPhase.valueOf(phaseProp);
    	}catch(IOException e){
    		throw new IllegalArgumentException(""+CONFIG_FILENAME+"의 설정정보를 loading 하는 도중 오류가 발생!");
    	}finally{
    		try {
				if(ins != null) ins.close();
			} catch (IOException e) {}
    	}
    }
    

	public CPAPhase getPhase() {
		if(phase == null){
			throw new NullPointerException("Phase 정보가 초기화 되지 않았습니다.");
		}
		return phase;
	}  
	
	/**
	 * 웹 host. 설정값이 없으면 기본 host를 리턴함.
	 */
	public String getWebHost(){
		return properties.getProperty(MGC_WEB_HOST_CONFIG_KEY, "http://m.game.appstore.naver.com");
	}
	
	/**
	 * api 서버 host. 설정값이 없으면 기본 host를 리턴함.
	 */
	public String getApiHost(){
		return properties.getProperty(MGC_API_HOST_CONFIG_KEY, "http://apis.naver.com");
	}

}
