package com.dorsaza.core.cplatform.utilities;

public class GetPackagesOfClass extends ClassLoader{
    public Package[] getClassLoaderPackags() throws ClassNotFoundException {
        return super.getPackages();
    }
}
