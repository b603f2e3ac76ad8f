package com.dorsaza.core.cplatform.runtime.server;

/**
 * 服务标牌生成器接口
 */
public interface IServiceTokenGenerator {
	
	/**
	 * 生成标牌
	 * 
	 * @param token 如果token字符串为true，则自动生成token。
	 * @return 返回生成的标牌。
	 */
	String GeneratorToken(String token);
	
	/**
	 * 获取服务生成的标牌。
	 * 
	 * @return 返回服务标牌。
	 */
	String GetToken();
}
