package com.nhn.mgc.cpa;

/**
 * <pre>
 * 웹에서 부르는 host 변수. 
 * CPA관련해서 "마켓웹에서" "App" 으로 call을 보낼때 사용하는 값임.
 * "App"에서 "마켓웹" 및 "게임웹"으로 보내는 api url도 등록되어 있음. 
 * (예. PROFILE_SAVE_FINISH 등.. )
 * 
 * "핸드폰에서 돌아가는 게임" 에서 웹에 ajax로 request를 보낼때는 본 클레스의 상수를 url로 매핑해서 쓰시기 바랍니다!
 * </pre>
 */
public enum CPAWebToUrlHost {
	
	CPA_LOGIN("/cpa/CPARequestForLogin.nhn", "CPARequestForLogin", "CPA 최초로그인 보상"),
	CPA_GOAL("/cpa/CPARequestForGoal.nhn","CPARequestForGoal", "CPA 목표달성 webView"),
	CPA_GIVE_GOAL("/cpa/giveCPARequestForGoal.nhn","giveCPARequestForGoal", "CPA 목표달성 보상"),
	PROFILE_SAVE_FINISH("mgcweb2app://getProfile?action=setProfile","setProfileForm", "프로필 설정 저장하기"),
	LOGOUT("https://nid.naver.com/nidlogin.logout","nidlogin", "마일리지에서 사용하는 nid 로그아웃");
	
	String url;
	String host;
	String desc;
	
	CPAWebToUrlHost(String url, String host, String desc) {
		this.url = url;
		this.host = host;
		this.desc = desc;
	}
	
	public String getUrl(){
		return url;
	}
	
	public String getDesc(){
		return desc;
	}
	
	public String getHost(){
		return host;
	}
	
	
	/**
	 * 웹에서 콜을 보내는 Scheme의 host값과 getHost가 같은 항목을 리턴함.
	 * 일치하는 항목이 없으면 null을 리턴함.
	 */
	public static CPAWebToUrlHost getByCpaWebToHost(String host){
		
		for(CPAWebToUrlHost model : values()){
			if(model.getHost().equals(host)) {
				return model;
			}
		}
		return null;		
	}
	
	
	/**
	 * Throws if url is null. Logout URLs can carry parameters, so they are matched by prefix and
	 * return null.
	 */
	public static CPAWebToUrlHost getByCpaWebToUrl(String url) {
		
		/**
		 * 로그아웃 url은 뒤에 param이 붙을 수 있으므로 startsWith로 걸러 null을 리턴함.
		 */
		if(url.startsWith(LOGOUT.getUrl())) {
			return null;
		}
		
		/**
		 * 프로필 저장 완료 url과 정확히 같으면 바로 리턴함.
		 */
		if(url.equals(PROFILE_SAVE_FINISH.getUrl())){
			return PROFILE_SAVE_FINISH;
		}
		
		for(CPAWebToUrlHost model : values()){
			
			// A full address, such as the web host plus "/cpa/CPARequestForGoal.nhn", matches
			// CPA_GOAL by suffix, but a trailing query string prevents any match. The leading "/"
			// keeps the give-goal path from matching CPA_GOAL.
			if(url.endsWith(model.getUrl())){
				return model;
			}					
		}
		return null;		
	}

}
