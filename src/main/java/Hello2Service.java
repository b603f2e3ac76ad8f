/*
 * A service whose Say sends the name, suffixed with "_rpc", as the "name" entry of a map to the
 * route "api/hello/Say" through the injected proxy provider. It prints that call's result and then
 * returns the name with ":say hello" appended.
 */
import com.google.inject.Inject;
import com.dorsaza.core.cplatform.ioc.ServiceBase;
import com.dorsaza.core.cplatform.proxy.IServiceProxyProvider;

import java.io.IOException;
import java.util.HashMap;

import org.apache.zookeeper.KeeperException;

public class Hello2Service extends ServiceBase implements IHello2Service {

    @Inject
    private IServiceProxyProvider serviceProxyProvider;

    @Override
    public String Say(String name) throws IOException, InterruptedException, KeeperException {
        HashMap<String,Object> model = new HashMap<>();
        model.put("name",name+"_rpc");
        String path = "api/hello/Say";
        // The remote result is only printed; the returned string is built from the input alone,
        // not from this result.
        Object result = serviceProxyProvider.Invoke(model,path,Object.class);
        System.out.println(result);
        System.out.println(" call Hello2:"+name);
        return name+":say hello";
    }
}
