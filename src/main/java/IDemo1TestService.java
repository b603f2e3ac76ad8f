/*
 * A service contract found through its IService marker, whose one method takes a name and returns
 * text.
 */
import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;
import com.dorsaza.service.ioc.IService;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;

/**
 * Contract of Demo1TestService, served at api/hello/say.
 */
@ServiceBundle(RouteTemplate = "api/hello")
public interface IDemo1TestService extends IService {
    /**
     * Callers reach it with a parameter map keyed by the argument name, as Client does with name.
     */
    String Say(String name) throws IOException, InterruptedException, KeeperException;
}
