/*
 * A service implementation that prints the received name to standard output and returns it with
 * ":say hello" appended; the body itself throws none of its declared checked exceptions.
 */
import com.google.inject.Inject;
import com.dorsaza.core.cplatform.ioc.ServiceBase;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;

import java.io.IOException;

import org.apache.zookeeper.KeeperException;

public class Demo1TestService extends ServiceBase implements IDemo1TestService{

    @Inject
    private IServiceProxyProvider serviceProxyProvider;

    @Override
    public String Say(String name) throws IOException, InterruptedException, KeeperException {
        System.out.println("rpc input:"+name);
        // For name "bob" the result is "bob:say hello"; a null name yields "null:say hello"
        // through string concatenation.
        return name+":say hello";
    }
}
