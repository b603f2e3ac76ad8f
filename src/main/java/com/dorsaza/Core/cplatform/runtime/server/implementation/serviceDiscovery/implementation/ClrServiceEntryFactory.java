/*
 * Turns each public method of a class annotated with ServiceBundle into a ServiceEntry.
 * createServiceEntry works out each method's route template from the class bundle and an optional
 * ServiceRoute. Create then builds a ServiceDescriptor with an id and a parsed route path, lets
 * ServiceMetadataDescriptor apply each descriptor annotation, and records HTTP verbs and
 * authorization settings. It wraps the method in a Func that resolves the target from the shared
 * CPlatformContainer at call time and invokes it through ReflectASM with arguments converted from
 * a name-keyed map.
 */
package com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.implementation;

import com.esotericsoftware.reflectasm.MethodAccess;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;
import com.dorsaza.core.cplatform.CPlatformContainer;
import com.dorsaza.core.cplatform.ServiceDescriptor;
import com.dorsaza.core.cplatform.ServiceDescriptorExtensions;
import com.dorsaza.core.cplatform.enums.AuthorizationType;
import com.dorsaza.core.cplatform.ids.IServiceIdGenerator;
import com.dorsaza.core.cplatform.routing.template.RoutePatternParser;
import com.dorsaza.core.cplatform.runtime.server.Func;
import com.dorsaza.core.cplatform.runtime.server.ServiceEntry;
import com.dorsaza.core.cplatform.runtime.server.implementation.ServiceMetadataDescriptor;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.IClrServiceEntryFactory;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.Authorization;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.HttpMethod;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceDesc;
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceRoute;
import com.dorsaza.core.cplatform.utilities.StringExtensions;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ClrServiceEntryFactory implements IClrServiceEntryFactory {

    /**
     * Used both to fetch ServiceMetadataDescriptor while building and to resolve the target
     * instance on each Func call.
     */
    private CPlatformContainer serviceProvider;

    private IServiceIdGenerator serviceIdGenerator;

    /**
     * One shared Jackson mapper for all entries, converting loose map values into each parameter's
     * declared type.
     */
    private static final ObjectMapper _objectMapper = new ObjectMapper();

    @Inject
    public ClrServiceEntryFactory(final CPlatformContainer serviceProvider,
                                  final IServiceIdGenerator serviceIdGenerator) {
        this.serviceProvider = serviceProvider;

        this.serviceIdGenerator = serviceIdGenerator;
    }

    @Override
    public Collection<ServiceEntry> createServiceEntry(Class<?> service) {

        // Read once per class but dereferenced for every method below, so the class needs this
        // annotation.
        ServiceBundle routeTemplate = service.getAnnotation(ServiceBundle.class);

        Collection<ServiceEntry> result = new ArrayList<ServiceEntry>();

        // getMethods returns public methods, inherited ones included, and each gets an entry
        // whether or not it carries ServiceRoute.
        for (Method method : service.getMethods()) {

            ServiceRoute serviceRoute = method.getAnnotation(ServiceRoute.class);

            String routeTemplateVal = routeTemplate.RouteTemplate();

            // With IsPrefix false a method route replaces the bundle template. With IsPrefix true
            // it is appended, so bundle "api/user" and route "get" give "api/user/get". Without a
            // method route the bundle template stands.
            if (!routeTemplate.IsPrefix() && serviceRoute != null)
                routeTemplateVal = serviceRoute.Template();
            else if (routeTemplate.IsPrefix() && serviceRoute != null) {

                routeTemplateVal = routeTemplate.RouteTemplate() + "/" + serviceRoute.Template();

            }

            // The simple class name is passed as the service name for route parsing.
            ServiceEntry serviceEntry = Create(method, service.getSimpleName(), routeTemplateVal);

            result.add(serviceEntry);

        }

        return result;
    }

    private ServiceEntry Create(Method method, String serviceName, String routeTemplate) {
        final String serviceId = serviceIdGenerator.generateServiceId(method);

        final Collection<Annotation> annotations = new ArrayList<Annotation>();

        // Copied into a list that is scanned below and also exposed as the entry's Attributes.
        Collections.addAll(annotations, method.getAnnotations());

        // Anonymous subclass whose initializer sets Id and parses RoutePath from the template,
        // service name and method name.
        final ServiceDescriptor serviceDescriptor = new ServiceDescriptor() {
            {
                this.Id = serviceId;

                this.RoutePath = RoutePatternParser.Parse(routeTemplate, serviceName, method.getName());
            }
        };

        // ServiceDesc marks the annotation types (such as ServiceMetadata) that describe the method.
        Annotation[] descriptorAnnotations = annotations.stream()
                .filter(a -> a.annotationType().isAnnotationPresent(ServiceDesc.class)).toArray(Annotation[]::new);

        for (Annotation descriptorAttribute : descriptorAnnotations) {

            // A ServiceMetadataDescriptor is fetched from the container for each descriptor
            // annotation.
            ServiceMetadataDescriptor descriptor =
                    serviceProvider.getInstances(
                            ServiceMetadataDescriptor.class);

            descriptor.Apply(serviceDescriptor, descriptorAttribute);
        }


        // Gathers every verb from every HttpMethod annotation, whether registered in metadata or
        // not; this becomes the entry's Methods.
        final Collection<String> httpMethods = new ArrayList<>();

        // Each registered group ends with a comma, so GET and POST give "GET,POST,"; the metadata
        // gets "GET,POST".
        StringBuilder httpMethod = new StringBuilder();

        for (Annotation annotation : annotations) {

            if (HttpMethod.class.isInstance(annotation)) {

                HttpMethod httpMethodAnno = HttpMethod.class.cast(annotation);

                Collections.addAll(httpMethods, httpMethodAnno.HttpMethods());

                // Only groups with IsRegisterMetadata set reach the descriptor metadata.
                if (httpMethodAnno.IsRegisterMetadata())
                    httpMethod.append(String.join(",", httpMethodAnno.HttpMethods())).append(",");

            } else if (Authorization.class.isInstance(annotation)) {

                // The annotation's presence alone enables authorization, and its AuthType is
                // stored with it.
                ServiceDescriptorExtensions.enableAuthorization(serviceDescriptor, true);
                AuthorizationType authType = Authorization.class.cast(annotation).AuthType();
                ServiceDescriptorExtensions.authType(serviceDescriptor, authType);

            }
        }
        // Metadata is set only when at least one group was registered, and the trailing comma is
        // trimmed first.
        if (httpMethod.length() > 0)
            ServiceDescriptorExtensions.httpMethod(serviceDescriptor, StringExtensions.trimEnd(httpMethod.toString(), ","));

        // Built once while creating the entry, so each call reuses the index instead of a
        // reflective lookup.
        final MethodAccess methodAccess = MethodAccess.get(method.getDeclaringClass());
        // The index picks this overload of the name.
        final int methodIndex = methodAccess.getIndex(method.getName(), method.getParameterTypes());

        return new ServiceEntry() {{

            Descriptor = serviceDescriptor;

            RoutePath = serviceDescriptor.RoutePath;

            Methods = httpMethods;

            MethodName = method.getName();

            Type = method.getDeclaringClass();

            Parameters = method.getParameters();

            Attributes = annotations;

            // Called per invocation. key selects a named instance, and parameters holds raw values
            // keyed by parameter name.
            Func = new Func<String, HashMap<String, Object>, Object>() {
                @Override
                public Object invoke(String key, HashMap<String, Object> parameters) throws InvocationTargetException, IllegalAccessException {

                    Object instance = null;

                    // A non-null key asks the container for a keyed instance of the declaring
                    // class; otherwise the unkeyed instance is used.
                    if (key != null)
                        instance = ClrServiceEntryFactory.this.serviceProvider.getInstances(key, method.getDeclaringClass());
                    else
                        instance = ClrServiceEntryFactory.this.serviceProvider.getInstances(method.getDeclaringClass());

                    List<Object> list = new ArrayList<Object>();

                    for (Parameter parameterInfo : method.getParameters()) {

                        // Matched by the reflected parameter name. A missing key gives null, which
                        // convertValue returns unchanged.
                        final Object value = parameters.get(parameterInfo.getName());

                        Class<?> parameterType = parameterInfo.getType();

                        // Jackson converts the raw value to the declared type, for example a map
                        // {name=a} into a User bean, or the int 5 into a Long.
                        final Object parameter = _objectMapper.convertValue(value, parameterType);

                        list.add(parameter);
                    }

                    // Arguments follow declaration order, matching the signature that methodIndex
                    // selected.
                    return methodAccess.invoke(instance, methodIndex,
                            list.toArray());
                }
            };
        }};
    }


}
