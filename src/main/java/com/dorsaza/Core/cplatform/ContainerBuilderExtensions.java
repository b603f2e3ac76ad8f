/*
 * Registers Guice bindings for the service platform by adding modules to the static
 * IServiceBuilder.Services list, and each method returns the same builder so calls can be chained.
 * The binding lambdas run only when Guice calls configure on them, not when these methods are
 * called. Most of them rely on one Reflections index that is built on first use, covering the
 * context class loader plus every jar found beside the program, to find repositories, services and
 * the classes given to the entry provider. registerModules differs: it scans and instantiates part
 * modules right away and adds only those enabled in AppConfig.ServerOptions.Packages.
 */
package com.dorsaza.core.cplatform;

import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.dorsaza.Core.ServiceHosting.IServiceBuilder;
import com.dorsaza.core.cplatform.configurations.ModulePackage;
import com.dorsaza.core.cplatform.enums.AddressSelectorMode;
import com.dorsaza.core.cplatform.hashAlgorithms.HashAlgorithm;
import com.dorsaza.core.cplatform.hashAlgorithms.IHashAlgorithm;
import com.dorsaza.core.cplatform.ids.IServiceIdGenerator;
import com.dorsaza.core.cplatform.ids.implementation.DefaultServiceIdGenerator;
import com.dorsaza.core.cplatform.ioc.BaseRepository;
import com.dorsaza.core.cplatform.ioc.ModuleName;
import com.dorsaza.core.cplatform.module.AbstractPartModule;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;
import com.dorsaza.core.cplatform.proxy.implementation.ServiceProxyProvider;
import com.dorsaza.core.cplatform.routing.IServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.IServiceRouteProvider;
import com.dorsaza.core.cplatform.routing.implementation.DefaultServiceRouteFactory;
import com.dorsaza.core.cplatform.routing.implementation.DefaultServiceRouteProvider;
import com.dorsaza.core.cplatform.runtime.client.IRemoteInvokeService;
import com.dorsaza.core.cplatform.runtime.client.IServiceHeartbeatManager;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.IAddressResolver;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.DefaultAddressResolver;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.IAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.HashAlgorithmAdrSelector;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.PollingAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.address.resolvers.implementation.selectors.implementation.RandomAddressSelector;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.IHealthCheckService;
import com.dorsaza.core.cplatform.runtime.client.healthChecks.implementation.DefaultHealthCheckService;
import com.dorsaza.core.cplatform.runtime.client.implementation.DefaultServiceHeartbeatManager;
import com.dorsaza.core.cplatform.runtime.client.implementation.RemoteInvokeService;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryLocate;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.IServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.IServiceExecutor;
import com.dorsaza.core.cplatform.runtime.server.IServiceTokenGenerator;
import com.dorsaza.core.cplatform.runtime.server.implementation.AttributeServiceEntryProvider;
import com.dorsaza.core.cplatform.runtime.server.implementation.DefaultServiceEntryLocate;
import com.dorsaza.core.cplatform.runtime.server.implementation.DefaultServiceEntryManager;
import com.dorsaza.core.cplatform.runtime.server.implementation.DefaultServiceExecutor;
import com.dorsaza.core.cplatform.runtime.server.implementation.ServiceTokenGenerator;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.IClrServiceEntryFactory;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.implementation.ClrServiceEntryFactory;
import com.dorsaza.core.cplatform.serialization.ISerializer;
import com.dorsaza.core.cplatform.serialization.implementation.JsonSerializer;
import com.dorsaza.core.cplatform.serialization.implementation.StringByteArraySerializer;
import com.dorsaza.core.cplatform.serialization.implementation.StringObjectSerializer;
import com.dorsaza.core.cplatform.support.IBreakeRemoteInvokeService;
import com.dorsaza.core.cplatform.support.IServiceCommandProvider;
import com.dorsaza.core.cplatform.support.implementation.BreakeRemoteInvokeService;
import com.dorsaza.core.cplatform.support.implementation.ServiceCommandProvider;
import com.dorsaza.service.ioc.IService;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.reflections8.Reflections;
import org.reflections8.scanners.ResourcesScanner;
import org.reflections8.scanners.SubTypesScanner;
import org.reflections8.util.ClasspathHelper;
import org.reflections8.util.ConfigurationBuilder;
import org.reflections8.util.FilterBuilder;

public class ContainerBuilderExtensions {
    /**
     * Filled by the first getReflections call and returned unchanged afterwards, so the directory
     * listing and class-path scan run once per class load of this type.
     */
    private static Reflections reflections;

    /**
     * Binds the server-side entry locator and executor as singletons; the builder argument is not
     * touched, only returned.
     */
    public static  IServiceBuilder addServiceRuntime(IServiceBuilder builder)
    {
        IServiceBuilder.Services.add((Module) (binder) ->{
                    binder.bind(IServiceEntryLocate.class).to(DefaultServiceEntryLocate.class).in(Singleton.class);
                    binder.bind(IServiceExecutor.class).to(DefaultServiceExecutor.class).in(Singleton.class);
                }
        );

        return builder;
    }

    /**
     * One id generator per injector, because of the Singleton scope.
     */
    public static  IServiceBuilder addCoreService(IServiceBuilder builder)
    {
        IServiceBuilder.Services.add((Module) binder -> {
            binder.bind(IServiceIdGenerator.class).to(DefaultServiceIdGenerator.class).in(Singleton.class);
        });

        return builder;
    }

    /**
     * Registers the main runtime graph (entry provider, serializers, routing, proxies, remote
     * invocation, address resolution, health checks), all as singletons except the entry provider,
     * which is an instance built during configure.
     */
    public static  IServiceBuilder addRuntime(IServiceBuilder builder)
    {
        IServiceBuilder.Services.add((Module) binder -> {
            try {
                // The provider receives every class the scan indexed. If the scan throws, the
                // exception is printed and IServiceEntryProvider stays unbound, while the bindings
                // below still register.
                binder.bind(IServiceEntryProvider.class).toInstance(new AttributeServiceEntryProvider((Collection) getClasses()));

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            binder.bind(IServiceEntryManager.class).to(DefaultServiceEntryManager.class).in(Singleton.class);
            binder.bind(IClrServiceEntryFactory.class).to(ClrServiceEntryFactory.class).in(Singleton.class);
            // The anonymous TypeLiteral subclasses keep the generic argument, so
            // ISerializer<String>, ISerializer<byte[]> and ISerializer<Object> are three separate
            // keys, each with its own implementation.
            binder.bind(new TypeLiteral<ISerializer<String>>(){}).to(JsonSerializer.class).in(Singleton.class);
            binder.bind(new TypeLiteral<ISerializer<byte[]>>(){}).to(StringByteArraySerializer.class).in(Singleton.class);
            binder.bind(new TypeLiteral<ISerializer<Object>>(){}).to(StringObjectSerializer.class).in(Singleton.class);
            binder.bind(IServiceHeartbeatManager.class).to(DefaultServiceHeartbeatManager.class).in(Singleton.class);
            binder.bind(IServiceTokenGenerator.class).to(ServiceTokenGenerator.class).in(Singleton.class);

            binder.bind(IHashAlgorithm.class).to(HashAlgorithm.class).in(Singleton.class);
            binder.bind(IServiceRouteProvider.class).to(DefaultServiceRouteProvider.class).in(Singleton.class);
            binder.bind(IServiceRouteFactory.class).to(DefaultServiceRouteFactory.class).in(Singleton.class);
            binder.bind(IServiceProxyProvider.class).to(ServiceProxyProvider.class).in(Singleton.class);
            binder.bind(IBreakeRemoteInvokeService.class).to(BreakeRemoteInvokeService.class).in(Singleton.class);
            binder.bind(IRemoteInvokeService.class).to(RemoteInvokeService.class).in(Singleton.class);
            binder.bind(IServiceCommandProvider.class).to(ServiceCommandProvider.class).in(Singleton.class);
            binder.bind(IAddressResolver.class).to(DefaultAddressResolver.class).in(Singleton.class);
            binder.bind(IHealthCheckService.class).to(DefaultHealthCheckService.class).in(Singleton.class);
            // Injectable as Map<String, IAddressSelector>. Keys are the AddressSelectorMode
            // constants' toString text, so a mode name read at run time picks the selector class.
            MapBinder<String, IAddressSelector> map = MapBinder.newMapBinder(binder, String.class,IAddressSelector.class);
            map.addBinding(AddressSelectorMode.Polling.toString()).to(PollingAddressSelector.class);
            map.addBinding(AddressSelectorMode.HashAlgorithm.toString()).to(HashAlgorithmAdrSelector.class);
            map.addBinding(AddressSelectorMode.Random.toString()).to(RandomAddressSelector.class);
        });

        return builder;
    }

    /**
     * Each type the scan reports as a BaseRepository subtype is bound as an eager singleton, so it
     * is built when the injector is created rather than on first injection.
     */
    public static IServiceBuilder registerRepositories(IServiceBuilder builder)
    {
        IServiceBuilder.Services.add((Module)binder -> {
            Reflections ref = null;
            try {
                ref = getReflections();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // getSubTypesOf gives the transitive subtypes, not BaseRepository itself.
            Set<Class<? extends BaseRepository>> types =  ref.getSubTypesOf(BaseRepository.class);
            for(Class<? extends BaseRepository> type : types)
            {
                binder.bind(type).asEagerSingleton();
            }
        });

        return builder;
    }

    public static IServiceBuilder registerServices(IServiceBuilder builder)
    {
        IServiceBuilder.Services.add((Module)binder -> {
            Reflections ref = null;
            try {
                ref = getReflections();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            Set<Class<? extends IService>> interfaceTypes =  ref.getSubTypesOf(IService.class);

            for(Class<? extends IService> type : interfaceTypes)
            {
                // Only interfaces get bindings; scanned classes are visited here solely as
                // candidate implementations.
                if (type.isInterface()) {
                    // One MapBinder per interface. The raw Class cast makes the map's value type
                    // the specific interface rather than IService, so it is injected as
                    // Map<String, ThatInterface>.
                    MapBinder<String, IService> map = MapBinder.newMapBinder(binder, String.class, (Class) type);
                    // interfaceTypes holds both interfaces and classes, so the candidates can
                    // include sub-interfaces as well as classes that implement the current
                    // interface.
                    List<Class<? extends IService>> instanceTypes = interfaceTypes.stream()
                            .filter(p -> type.isAssignableFrom(p) && type.getName() != p.getName())
                            .collect(Collectors.toList());
                    for (Class<? extends IService> instanceType : instanceTypes) {
                        ModuleName module = instanceType.getAnnotation(ModuleName.class);
                        if(module == null){
                            // Two unannotated implementations of one interface would bind the same
                            // key twice, and Guice rejects that when the injector is created.
                            binder.bind((Class) type).to(instanceType);
                        }else{
                            map.addBinding(module.ModuleName()).to(instanceType);
                        }
                    }
                }
            }
        });

        return builder;
    }
    /**
     * Runs the scan immediately and creates each AbstractPartModule subtype through its
     * no-argument constructor. A module is added to Services only when its type name is a key of
     * the configured packages and its module name occurs in that key's Using string. An abstract
     * or inaccessible subtype makes newInstance throw, which ends the whole call.
     */
    public static IServiceBuilder registerModules(IServiceBuilder builder) throws IllegalAccessException, InstantiationException, IOException, InvocationTargetException, NoSuchMethodException {
        Reflections ref = getReflections();
        HashMap<String,String> packages = ConvertDictionary(AppConfig.ServerOptions.Packages);
        Set<Class<? extends AbstractPartModule>> modules =  ref.getSubTypesOf(AbstractPartModule.class);
        for(Class<? extends AbstractPartModule> module : modules){
            AbstractPartModule instance = module.newInstance();
            if(packages.containsKey(instance.getTypeName())){
                String useModules = packages.get(instance.getTypeName());
                // Membership is a substring test. With Using "JsonModule,ZookeeperModule", the
                // module names "JsonModule" and "Zookeeper" both give an index >= 0.
                if(useModules.indexOf(instance.getModuleName())>=0){
                    IServiceBuilder.Services.add(instance);
                }
            }
        }
      return  builder;
    }
    /**
     * Maps each package's TypeName to its Using text. Null entries are skipped, and a repeated
     * TypeName keeps the last Using value.
     */
    private static HashMap<String,String> ConvertDictionary(List<ModulePackage> list)
    {
        HashMap<String,String> result = new HashMap<String, String>();
        list.forEach(p->{
            if(p!=null)
                result.put(p.TypeName,p.Using);
        });
        return result;
    }



    /**
     * Returns every indexed class; this works only because the SubTypesScanner was built not to
     * exclude Object.
     */
    private static  Set<Class<? extends Object>> getClasses() throws IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        Reflections ref = getReflections();
        return ref.getSubTypesOf(Object.class);
    }
    /**
     * Works out the directory searched for jars. Inside a jar the path is cut at the last dot and
     * then at the last slash, so "/opt/app/server.jar" becomes "/opt/app/server" and then
     * "/opt/app". Otherwise "target/classes/" is removed, so "/work/svc/target/classes/" becomes
     * "/work/svc/". When os.name contains "dows", the working directory is used in place of the
     * code-source location before these steps.
     */
    public static String getPath() {
        String path = ContainerBuilderExtensions.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        if(System.getProperty("os.name").contains("dows"))
            path = System.getProperty("user.dir");
        if(path.contains("jar"))
        {
            path = path.substring(0, path.lastIndexOf("."));
            return path.substring(0, path.lastIndexOf("/"));
        }
        return path.replace("target/classes/", "");
    }
    /**
     * A path that is not a directory is added as a URL itself; listFiles then returns null for it,
     * so the loop is skipped. Only files directly inside the directory whose names end in ".jar"
     * are added, and subdirectories are not searched.
     */
    private static void loadAllJarFromAbsolute(String directoryPath) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, IOException {
        File directory = new File(directoryPath);
        if (!directory.isDirectory()) {
            addUrl(directory);
        }
        File[] jars = directory.listFiles();
        if (jars != null && jars.length > 0) {
            for (File file : jars) {
                if (file.getPath().endsWith(".jar")) {
                    addUrl(file);
                }
            }
        }
    }

    /**
     * Loads the jars found beside the program; it asks the context class loader first, so a class
     * that is on the class path as well is loaded once.
     */
    private static class JarClassLoader extends URLClassLoader {
        JarClassLoader() {
            super(new URL[0], ClasspathHelper.contextClassLoader());
        }

        /**
         * Redeclaring the protected method in this package is what lets addUrl in the enclosing
         * class call it.
         */
        @Override
        protected void addURL(URL url) {
            super.addURL(url);
        }
    }

    /**
     * One loader for the whole process; jar URLs accumulate on it, and it is passed to the scan as
     * a second class loader.
     */
    private static final JarClassLoader jarClassLoader = new JarClassLoader();

    /**
     * Appends the file's URL to the jar class loader, whose URLs and classes take part in the
     * scan. (JDK 9+ has no URLClassLoader as its system class loader.)
     */
    private static void addUrl(File jarPath) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, MalformedURLException {
        final URL url = jarPath.toURI().toURL();
        jarClassLoader.addURL(url);
    }
    /**
     * On the first call, builds the index from the context class loader and the jar loader. URLs
     * whose path contains any listed fragment are dropped, and an input filter then removes
     * scanned entries whose names start with the listed package prefixes. Subtype and resource
     * scanners are both set.
     */
    public static Reflections getReflections() throws IOException, InvocationTargetException, NoSuchMethodException, IllegalAccessException {
        if(reflections == null)
        {
            final List<ClassLoader> classLoadersList = new LinkedList<ClassLoader>();
            classLoadersList.add(ClasspathHelper.contextClassLoader());
            // The jars must be on jarClassLoader before forClassLoader reads its URLs below;
            // otherwise they would not be scanned.
            loadAllJarFromAbsolute(getPath());
            classLoadersList.add(jarClassLoader);
            String[] prefixes = new String[] { "1.8.0_301", "jetbrains","com/sun", "com.google.code.gson", "com/google/", "commons-logging", "commons-beanutils", "org/apache/","io/netty/", "org/reflections/","com/intellij","org/jetbrains","commons-collections","jackson/core/","log4j/log4j","org/slf4j/","systems/manifold/","com/fasterxml","commons-configuration2-jackson","JetBrains" };

            ConfigurationBuilder reflectionsConfig = new ConfigurationBuilder().addClassLoaders(classLoadersList)
                    .setScanners(new SubTypesScanner(false /* don't exclude Object.class */), new ResourcesScanner())
                    .setUrls(ClasspathHelper.forClassLoader(classLoadersList.toArray(new ClassLoader[0])).stream()
                            .filter(p->
                            {
                                boolean result = false;
                                for(String prefix : prefixes)
                                {
                                    // This is a substring match anywhere in the URL path, not a
                                    // prefix test: any URL whose path contains "org/apache/" is
                                    // dropped.
                                    if(p.getPath().indexOf(prefix)>=0){
                                       result = true;
                                       break;
                                    }
                                }
                                return !(result);
                            })
                            .collect(Collectors.toList()))
                    .filterInputsBy(new FilterBuilder().exclude(FilterBuilder.prefix("1.8.0_301"))
                            .exclude(FilterBuilder.prefix("jetbrains"))
                            .exclude(FilterBuilder.prefix("com.sun"))
                            .exclude(FilterBuilder.prefix("com.google.code.gson"))
                            .exclude(FilterBuilder.prefix("com.google"))
                            .exclude(FilterBuilder.prefix("commons-logging"))
                            .exclude(FilterBuilder.prefix("commons-beanutils"))
                            .exclude(FilterBuilder.prefix("org.apache"))
                            .exclude(FilterBuilder.prefix("io.netty"))
                            .exclude(FilterBuilder.prefix("org.apache.logging.log4j"))
                            .exclude(FilterBuilder.prefix("org.apache.skywalking"))
                            .exclude(FilterBuilder.prefix("org.eclipse"))
                            .exclude(FilterBuilder.prefix("org.jboss"))
                            .exclude(FilterBuilder.prefix("io.netty"))
                    );

            reflections = new Reflections(reflectionsConfig);
        }
        return reflections;
    }
    /**
     * Collects the class-path URLs that ClasspathHelper reports for each package name, then
     * removes duplicate URLs while keeping first-seen order.
     */
    public static List<URL> getPackageURL(final List<String> packageNames) {
        List<URL> result = new ArrayList<URL>();
        for(String packageName : packageNames){
            result.addAll(ClasspathHelper.forPackage(packageName));
        }
        return  result.stream().distinct().collect(Collectors.toList());
    }
    /**
     * Returns the names of the loaded packages that start with none of the given prefixes.
     */
    public static List<String> findPackageNamesNotStartingWith(final String... prefixes) {
        // An empty prefix list keeps every package name, since anyMatch over no prefixes is false.
        return Arrays.stream(Package.getPackages()).map(Package::getName)
                .filter(n -> !Arrays.stream(prefixes).anyMatch(n::startsWith)).collect(Collectors.toList());
    }
}
