/*
 * Exposes ClassLoader's protected getPackages method as a public call.
 */
package com.dorsaza.core.cplatform.utilities;

public class GetPackagesOfClass extends ClassLoader{
    public Package[] getClassLoaderPackages() throws ClassNotFoundException {
        return super.getPackages();
    }
}
