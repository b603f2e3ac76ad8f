/*
 * Holds one address as its serialized string; Lombok's generated equality and hashing use only
 * Value.
 */
package com.dorsaza.core.cplatform.routing;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@EqualsAndHashCode
@ToString
public class ServiceAddressDescriptor {
    public String Value;

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        this.Value = value;
    }
}
