/*
 * Typed accessors over ServiceDescriptor.Metadatas. Each overload pair writes and reads one fixed
 * key: setters return the same descriptor for chaining, and getters supply a default when the key
 * was never set.
 */
package com.dorsaza.core.cplatform;

import com.dorsaza.core.cplatform.enums.AuthorizationType;

public class ServiceDescriptorExtensions {


    public static  String groupName(ServiceDescriptor descriptor)
    {
        // Null when no group name was stored; a key stored with a null value also yields null.
        return descriptor.getMetadata("GroupName", (String)null);
    }

    public static ServiceDescriptor groupName(ServiceDescriptor descriptor,String groupName)
    {
        descriptor.Metadatas.put("GroupName",groupName);
        return descriptor;
    }


    public static ServiceDescriptor waitExecution(ServiceDescriptor descriptor,boolean waitExecution)
    {
        descriptor.Metadatas.put("WaitExecution", waitExecution);
        return descriptor;
    }

    public static ServiceDescriptor director(ServiceDescriptor descriptor,String director)
    {
        descriptor.Metadatas.put("Director",director);
        return descriptor;
    }

    public static ServiceDescriptor enableAuthorization(ServiceDescriptor descriptor,boolean enable)
    {
        descriptor.Metadatas.put("EnableAuthorization",enable);
        return descriptor;
    }

    public static boolean enableAuthorization(ServiceDescriptor descriptor)
    {
        // Defaults to false. A stored value that is not a Boolean fails when it is unboxed to the
        // boolean return type.
        return descriptor.getMetadata("EnableAuthorization", false);
    }

    public static ServiceDescriptor httpMethod(ServiceDescriptor descriptor,String httpMethod)
    {
        descriptor.Metadatas.put("HttpMethod",httpMethod);
        return descriptor;
    }

    public static String httpMethod(ServiceDescriptor descriptor)
    {
        // HttpMethod and AuthType default to an empty string rather than null.
        return descriptor.getMetadata("HttpMethod", "");
    }

    public static ServiceDescriptor disableNetwork(ServiceDescriptor descriptor,boolean enable)
    {
        descriptor.Metadatas.put("DisableNetwork", enable);
        return descriptor;
    }

    public static boolean disableNetwork(ServiceDescriptor descriptor)
    {
        return descriptor.getMetadata("DisableNetwork", false);
    }

    public static String authType(ServiceDescriptor descriptor)
    {
        return descriptor.getMetadata("AuthType", "");
    }

    public static ServiceDescriptor authType(ServiceDescriptor descriptor,AuthorizationType authType)
    {
        // Stores the enum's toString text, which is why the getter returns a String; a null
        // authType throws here.
        descriptor.Metadatas.put("AuthType", authType.toString());
        return descriptor;
    }

    public  static String director(ServiceDescriptor descriptor)
    {
        return descriptor.getMetadata("Director", (String)null);
    }

    public static ServiceDescriptor date(ServiceDescriptor descriptor,String date)
    {
        descriptor.Metadatas.put("Date",date);
        return descriptor;
    }

    public static String date(ServiceDescriptor descriptor)
    {
        return descriptor.getMetadata("Date", (String)null);
    }

    public  static boolean waitExecution(ServiceDescriptor descriptor)
    {
        // Unlike the other boolean flags, this one defaults to true when the key was never set.
        return  descriptor.getMetadata("WaitExecution", true);
    }
}
