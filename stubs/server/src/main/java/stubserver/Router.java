// Stand-in for the app's backend server: the route table, path templates such as
// /api/v1/baby/{babyId}/detail matched segment by segment.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Router {

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    static final class Match {
        final Handler handler;
        final Map<String, String> params;

        Match(Handler handler, Map<String, String> params) {
            this.handler = handler;
            this.params = params;
        }
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.parts = split(template);
            this.handler = handler;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    void get(String template, Handler h) {
        routes.add(new Route("GET", template, h));
    }

    void post(String template, Handler h) {
        routes.add(new Route("POST", template, h));
    }

    void delete(String template, Handler h) {
        routes.add(new Route("DELETE", template, h));
    }

    /**
     * Finds the route for the method and path; among matching templates the one with the fewest
     * {params} wins, so literal segments beat placeholders. Returns null when nothing matches;
     * methodMismatch[0] is set when the path matched under another method.
     */
    Match find(String method, String path, boolean[] methodMismatch) {
        String[] segs = split(path);
        Match best = null;
        int bestParams = Integer.MAX_VALUE;
        for (Route r : routes) {
            if (r.parts.length != segs.length) {
                continue;
            }
            Map<String, String> params = new LinkedHashMap<>();
            boolean ok = true;
            for (int i = 0; i < segs.length && ok; i++) {
                String p = r.parts[i];
                if (p.startsWith("{") && p.endsWith("}")) {
                    params.put(p.substring(1, p.length() - 1), segs[i]);
                } else if (!p.equals(segs[i])) {
                    ok = false;
                }
            }
            if (!ok) {
                continue;
            }
            if (!r.method.equals(method)) {
                methodMismatch[0] = true;
                continue;
            }
            if (params.size() < bestParams) {
                best = new Match(r.handler, params);
                bestParams = params.size();
            }
        }
        return best;
    }

    static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }
}
