/*
 * Launches TracingProbe in a child JVM with the SkyWalking agent attached and collects its
 * combined output. It then checks that the agent logged enhancing TransportClient with this
 * define, and that the three probe calls produced exactly the expected spans, in order. Each
 * assertion carries the output as its message, so a failure shows the child's log.
 */
package com.dorsaza.apm.skywalking.define;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorsaza.apm.skywalking.TracingProbe;
import com.dorsaza.core.cplatform.transport.Implementation.TransportClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.skywalking.apm.agent.core.context.ContextManager;
import org.junit.jupiter.api.Test;

/**
 * The plug-in (define class and interceptor) under the real agent (a JVM started with
 * -javaagent, running TracingProbe).
 */
class SkyWalkingPluginTest {

    @Test
    void interceptorTracesEachSendUnderTheAgent() throws Exception {
        // The agent jar is the code source of ContextManager, found on the test class path.
        String agent = new File(ContextManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        // The same java binary and class path let the child see the plug-in classes. The Byte
        // Buddy experimental flag lets the agent's shaded copy handle newer class files,
        // keep_tracing keeps tracing with no collector running, and console logging puts the
        // enhancement line into the output.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-javaagent:" + agent,
                "-Dorg.apache.skywalking.apm.dependencies.net.bytebuddy.experimental=true",
                "-Dskywalking.agent.service_name=dorsaza-test",
                "-Dskywalking.collector.backend_service=127.0.0.1:11800",
                "-Dskywalking.logging.output=CONSOLE",
                "-Dskywalking.agent.keep_tracing=true",
                "-cp", System.getProperty("java.class.path"), TracingProbe.class.getName())
                .redirectErrorStream(true).start();
        // Reading to the end before waitFor keeps the child from blocking on a full pipe, and
        // merged stderr brings the agent's log in.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();

        assertTrue(output.contains("enhance class " + TransportClient.class.getName() + " by " + TransportClientInstrumentation.class.getName() + " completely"), output);
        List<String> spans = output.lines().filter(l -> l.startsWith("SPAN ")).collect(Collectors.toList());
        String tags = "rpc.method=Json_Rpc;rpc.remoteAddress=127.0.0.1:9982;rpc.parameters={\"name\":\"bob\"};rpc.local.address=127.0.0.1:9981;status_code=200";
        // Expected order: the plain call, then the failed call flagged as an error, then the call
        // with an upstream TraceId, which appears as an Entry span with an empty peer; all three
        // carry the same tags, including status_code=200.
        assertEquals(List.of(
                "SPAN Exit|Rpc-Transport::IDemo1TestService.Say_name |127.0.0.1:9982|1008|RPCFramework|false|" + tags,
                "SPAN Exit|Rpc-Transport::IDemo1TestService.Say_name |127.0.0.1:9982|1008|RPCFramework|true|" + tags,
                "SPAN Entry|Rpc-Transport::IDemo1TestService.Say_name ||1008|RPCFramework|false|" + tags), spans, output);
        // The failed call must also reach the probe as an exception, not only as an error span.
        assertTrue(output.contains("FAILED failed"), output);
    }
}
