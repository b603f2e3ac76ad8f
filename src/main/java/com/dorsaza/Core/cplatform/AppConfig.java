/*
 * Holds process-wide static settings: a JSON configuration, the server options, and a load-balance
 * mode that starts as Polling.
 */
package com.dorsaza.core.cplatform;

import com.dorsaza.core.cplatform.configurations.UMSServerOptions;
import com.dorsaza.core.cplatform.enums.AddressSelectorMode;

import org.apache.commons.configuration2.JSONConfiguration;

public class AppConfig {

    private static AddressSelectorMode _loadBalanceMode = AddressSelectorMode.Polling;

    public static JSONConfiguration Configuration;

    public static UMSServerOptions ServerOptions;

    /**
     * Configuration must be assigned before this call, or it throws a NullPointerException.
     */
    public static <T> T GetSection(Class<T> cls, String key) {
        return Configuration.get(cls, key);
    }
}
