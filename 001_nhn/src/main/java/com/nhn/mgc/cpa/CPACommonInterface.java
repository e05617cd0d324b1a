package com.nhn.mgc.cpa;

import android.app.Activity;
import android.webkit.WebView;

/**
 * <p>
 * {@link CPACommonInterface} 클래스
 * <p>
 * cpa 처리를 할 때 필요한 action 들을 interface로 정의한다.
 * <p>
 * 각 모듈의 로그인 기능 구현한다. 로그인 여부(islogin()), 로그인 처리(doLogin())
 */
public interface CPACommonInterface {

  public boolean islogin();

  public void doLogin(CPACommonEventListener cpaCommonEventListener);

  /**
   * Returns a String, not a boolean, and may throw any exception, so callers need a catch.
   */
  public String isRedirectCPAPutHeader(Activity activity, WebView webView, String url)
          throws Exception;

}
