/*
 * Stores a service token: either the caller's string as given, or a fresh random UUID without
 * hyphens when the string is "true" in any letter case. GetToken returns the stored value, which
 * is null before any generation.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation;

import com.dorsaza.core.cplatform.runtime.server.IServiceTokenGenerator;

import java.util.UUID;

/**
 * 实现 IServiceTokenGenerator 接口。
 * 
 */

public class ServiceTokenGenerator implements IServiceTokenGenerator {

	private String serviceToken;
	/**
	 * 生成标牌
	 * @param token 如果token字符串为true，则自动生成token。
	 * @return 返回生成的标牌。
	 */
	@Override
	public String GeneratorToken(String token) {

		// token must be non-null; for example, "TRUE" generates a new token, while "abc" is stored
		// as is.
		if (!"true".equals(token.toLowerCase())) {
			serviceToken = token;
		} else {
			serviceToken = UUID.randomUUID().toString().replace("-", "");
		}

		return serviceToken;
	}

	/**
	 * 获取服务生成的标牌。
	 * @return 返回服务标牌。
	 */
	@Override
	public String GetToken() {
		return serviceToken;
	}

}
