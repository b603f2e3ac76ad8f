package com.dorsaza.core.cplatform.configurations;

/**
 * One entry of the server options' Packages: the modules of base type TypeName whose names occur
 * in Using are loaded.
 */
public class ModulePackage {
    public String TypeName;
    public String Using;
}
