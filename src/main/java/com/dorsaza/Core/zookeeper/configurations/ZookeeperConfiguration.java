/*
 * Loads a JSON file from the classpath and, when it has exactly one Zookeeper section, turns that
 * section into a ZookeeperOption kept in the shared static AppConfig.Options. The section passes
 * through a map and a Gson JSON round trip so its keys bind to option fields by name.
 */
package com.dorsaza.core.zookeeper.configurations;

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

public class ZookeeperConfiguration {
  private static final Logger logger = LoggerFactory.getLogger(ZookeeperConfiguration.class);

  public void addZookeeperFile(String filePath) {
    Parameters params = new Parameters();
    // Resources.getResource resolves the path on the classpath and throws IllegalArgumentException
    // if no such resource exists, before any parsing.
    FileBasedConfigurationBuilder<JSONConfiguration> builder =
        new FileBasedConfigurationBuilder<JSONConfiguration>(JSONConfiguration.class)
            .configure(params.fileBased().setFileName(Resources.getResource(filePath).toString()));
    try {
      JSONConfiguration jsonConfiguration = builder.getConfiguration();

      // The options come from the file just loaded.
      List<ImmutableNode> model = jsonConfiguration.getNodeModel()
          .getRootNode().getChildren("Zookeeper") ;

      // With no Zookeeper section, or more than one, Options keeps its previous value.
      if (model.size() == 1) {
        LinkedHashMap<String, Object> configuration = JsonConfigurationExtensions.getConfiguration(model.get(0).getChildren(),
            new ArrayList<String>(Arrays.asList(new String[] {"Packages"})));
        Gson gson = new Gson();
        String jsonString = gson.toJson(configuration);
        com.dorsaza.core.zookeeper.AppConfig.Options = gson.fromJson(jsonString, ZookeeperOption.class);
      }

    } catch (ConfigurationException ex) {
      // A parse failure is only logged, and Options is left as it was.
      logger.error("parse json configuration file failed", ex);
    }
  }
}
