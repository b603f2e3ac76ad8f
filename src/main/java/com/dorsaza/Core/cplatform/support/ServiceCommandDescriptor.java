/*
 * Pairs a service id with its command settings. Lombok's @Data adds accessors such as
 * setServiceId.
 */
package com.dorsaza.core.cplatform.support;

import lombok.Data;

@Data
public class ServiceCommandDescriptor extends ServiceCommand {
    public String ServiceId;
}
