import com.dorsaza.core.cplatform.runtime.server.implementation.serviceDiscovery.annotations.ServiceBundle;
import com.dorsaza.service.ioc.IService;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;

/**
 * Contract of Hello2Service, served at api/hello2/say; it forwards to api/hello/say.
 */
@ServiceBundle(RouteTemplate = "api/{Service}")
public interface IHello2Service extends IService {
    String Say(String name) throws IOException, InterruptedException, KeeperException;
}
