package prod.apptest.com.webview;

/**
 * Has a single method, so an implementation can be given as a lambda.
 */
public interface ResourceInterceptor {
	/**
	 * 是否拦截处理加载资源
	 * 
	 * @return true 拦截处理加载资源
	 */
	public boolean interceptor(final String url);
}
