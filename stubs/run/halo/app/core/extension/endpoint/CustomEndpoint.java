package run.halo.app.core.extension.endpoint;

import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.extension.GroupVersion;

/**
 * Stand-in for the host's type: routes that the host mounts under /apis/{group}/{version}.
 */
public interface CustomEndpoint {

    RouterFunction<ServerResponse> endpoint();

    GroupVersion groupVersion();
}
