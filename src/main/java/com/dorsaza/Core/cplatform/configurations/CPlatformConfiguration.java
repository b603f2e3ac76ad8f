/*
 * Reads a JSON settings file with Apache Commons Configuration, stores the parsed tree in the
 * shared AppConfig, then turns the Ums subtree into UMSServerOptions by converting it to JSON and
 * back through Gson. Code that reads AppConfig.ServerOptions, such as useServer and NetUtils,
 * needs this to have run first.
 */
package com.dorsaza.core.cplatform.configurations;

import com.google.common.io.Resources;
import com.google.gson.Gson;
import com.dorsaza.core.cplatform.AppConfig;
import com.dorsaza.core.cplatform.utilities.JsonConfigurationExtensions;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.JSONConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;

/**
 * Loads the settings file into AppConfig.Configuration and the server options from its "Ums"
 * section.
 */
public class CPlatformConfiguration {

    /**
     * The path is looked up in the working directory first, then on the class path. A file that
     * can't be read or parsed throws IllegalArgumentException.
     */
    public void addCPlatformFile(String filePath) {
        // A relative path is resolved against the working directory, and it is used from there
        // only when it is an existing regular file.
        File file = new File(filePath);
        // Otherwise the class path resource is used, and Guava's Resources.getResource throws
        // IllegalArgumentException when it is absent, before the try is reached.
        FileBasedConfigurationBuilder<JSONConfiguration> builder =
                new FileBasedConfigurationBuilder<JSONConfiguration>(JSONConfiguration.class)
                        .configure(file.isFile() ? new Parameters().fileBased().setFile(file)
                                : new Parameters().fileBased().setURL(Resources.getResource(filePath)));
        try {
            // The builder parses the file here, so malformed JSON surfaces as a
            // ConfigurationException.
            AppConfig.Configuration = builder.getConfiguration();
        } catch (ConfigurationException ex) {
            throw new IllegalArgumentException("无法读取配置文件：" + filePath, ex);
        }

        UMSServerOptions options = new UMSServerOptions();
        // Only top-level children named Ums are considered.
        List<ImmutableNode> model = AppConfig.Configuration.getNodeModel().getRootNode().getChildren("Ums");
        // With no Ums section, or with several, the defaults are kept rather than one section
        // being picked.
        if (model.size() == 1) {
            Gson gson = new Gson();
            // The JSON round trip lets Gson fill the public fields by name, so keys in the section
            // must match UMSServerOptions field names; Packages is named to the helper for its own
            // handling.
            String jsonString = gson.toJson(JsonConfigurationExtensions.getConfiguration(model.get(0).getChildren(),
                    new ArrayList<>(Arrays.asList("Packages"))));
            // Gson builds the object through its no-argument constructor, so fields missing from
            // the section keep their initialised defaults.
            options = gson.fromJson(jsonString, UMSServerOptions.class);
        }
        // It is assigned only after parsing succeeded, and it replaces any earlier options.
        AppConfig.ServerOptions = options;
    }
}
