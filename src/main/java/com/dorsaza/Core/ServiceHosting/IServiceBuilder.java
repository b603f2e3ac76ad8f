/*
 * Exposes module lists as interface fields, which are implicitly static and final, so all
 * implementers share one list.
 */
package com.dorsaza.Core.ServiceHosting;

import com.google.inject.Module;

import java.util.ArrayList;
import java.util.List;

public interface IServiceBuilder
{
		List<Module> Services = new ArrayList<>();
		List<? extends Module> Modules = new ArrayList<>();
}
