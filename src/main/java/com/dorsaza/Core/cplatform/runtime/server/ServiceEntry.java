/*
 * Mutable record that ties a service descriptor to the delegate that runs one local method.
 * DefaultServiceEntryLocate matches entries on Descriptor.Id, and DefaultServiceExecutor calls
 * Func with the service key and the parameter map.
 */
package com.dorsaza.core.cplatform.runtime.server;

import com.dorsaza.core.cplatform.ServiceDescriptor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.HashMap;

/**
 * 本地方法调用条目。
 */
public class ServiceEntry {

	/**
	 * 服务描述符。
	 */
	public  ServiceDescriptor Descriptor;
	 public  Collection<Annotation> Attributes;

	/**
	 * 方法委托。
	 */
	public  Func<String, HashMap<String,Object>, Object>  Func;

	/**
	 * 方法路由地址。
	 */
	public  String RoutePath;

	/**
	 * 所属类型
	 */
	public Class<?> Type;

	/**
	 * 方法名称
	 */
	public String MethodName;

	/**
	 * 参数
	 */
	public Parameter[] Parameters;

	/**
	 * 请求方法
	 */
	public Collection<String> Methods;

}
