/*
 * Loads the Consul section of a JSON classpath resource and publishes it as the shared
 * ConsulOption in the consul AppConfig. The file is read through Commons Configuration, and its
 * Consul node is turned into a map. The map is then round-tripped through Gson JSON to fill the
 * option object.
 */
package com.dorsaza.core.consul.configurations;

import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.utilities.JsonConfigurationExtensions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulConfiguration {
    private final static Logger logger = LoggerFactory.getLogger(ConsulConfiguration.class);

    public void addConsulFile(String filePath) {
        Parameters params = new Parameters();
        FileBasedConfigurationBuilder<JSONConfiguration> builder =
                new FileBasedConfigurationBuilder<JSONConfiguration>(JSONConfiguration.class)
                        .configure(params.fileBased().setFileName(Resources.getResource(filePath).toString()));
        try {
            JSONConfiguration jsonConfiguration = builder.getConfiguration();
            // Only a file with exactly one top-level Consul node is applied; with none or several,
            // Options is left untouched.
            List<ImmutableNode> model = jsonConfiguration.getNodeModel().getRootNode().getChildren("Consul");
            if (model.size() == 1) {
                LinkedHashMap<String, Object> configuration = JsonConfigurationExtensions.getConfiguration(model.get(0).getChildren(),
                        new ArrayList<>(Arrays.asList("Packages")));
                var gson = new Gson();
                String jsonString = gson.toJson(configuration);
                // Serializing the map and parsing it back lets Gson match keys to ConsulOption
                // field names and convert the values.
                com.dorsaza.core.consul.AppConfig.Options = gson.fromJson(jsonString, ConsulOption.class);
            }
        } catch (ConfigurationException ex) {
            // A parse failure is logged and swallowed, so callers see no error and keep any
            // earlier Options.
            logger.error("parse json configuration file failed", ex);
        }
    }
}
