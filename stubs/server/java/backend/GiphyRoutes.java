// Stands in for the GIF service GIPHY (api.giphy.com): trending GIFs, the GIF files in stubs/server/gifs.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The GIF service the chat's emoji panel lists its GIF pages from, reached like the app's own
 * server through the server.url setting:
 * <ul>
 * <li>GET /v1/gifs/trending?api_key&amp;limit&amp;offset (limit 25 by default): the shape of GIPHY's
 * answer, {data: [{type, id, images: {original, downsized, fixed_width, fixed_width_still}}],
 * pagination: {total_count, count, offset}, meta: {status, msg}}. Each GIF is one file of gifs/
 * beside the seed file, in name order; its id is the file name without ".gif", and every
 * rendition is that file with its width and height (from the GIF header) and size, written as
 * strings as GIPHY writes them.</li>
 * <li>GET /gifs/{name}: the file.</li>
 * </ul>
 */
public final class GiphyRoutes {
    private GiphyRoutes() {
    }

    public static void register(BackendServer s) {
        s.rootRoute("GET", "/v1/gifs/trending", GiphyRoutes::trending);
        s.rootRoute("GET", "/gifs/{name}", req -> CoreRoutes.fileIn(req, "gifs", "no such gif"));
    }

    private static File[] gifs(State st) {
        File[] files = new File(st.dir, "gifs").listFiles((dir, name) -> name.endsWith(".gif"));
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    private static Object trending(Req req) throws Exception {
        File[] files = gifs(req.state);
        int offset = Math.max(0, req.queryInt("offset", 0));
        int limit = Math.max(0, req.queryInt("limit", 25));
        JsonArray data = new JsonArray();
        for (int i = offset; i < files.length && i < offset + limit; i++) {
            byte[] gif = Files.readAllBytes(files[i].toPath());
            JsonObject rendition = Reply.obj("url", req.state.baseUrl() + "/gifs/" + files[i].getName(),
                    // logical screen width and height: little-endian at bytes 6 and 8
                    "width", String.valueOf((gif[6] & 0xff) | (gif[7] & 0xff) << 8),
                    "height", String.valueOf((gif[8] & 0xff) | (gif[9] & 0xff) << 8),
                    "size", String.valueOf(gif.length));
            JsonObject images = new JsonObject();
            for (String name : new String[]{"original", "downsized", "fixed_width", "fixed_width_still"}) {
                images.add(name, rendition);
            }
            String id = files[i].getName().substring(0, files[i].getName().length() - 4);
            data.add(Reply.obj("type", "gif", "id", id, "images", images));
        }
        return Reply.json(Reply.obj("data", data,
                "pagination", Reply.obj("total_count", files.length, "count", data.size(), "offset", offset),
                "meta", Reply.obj("status", 200, "msg", "OK")));
    }
}
