// Stand-in for the host platform: reads the .meta files under metadata/ on the classpath.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Meta {
    private static final Map<String, EntityMeta> CACHE = new ConcurrentHashMap<>();

    public static EntityMeta get(String name) {
        if (name == null) {
            return null;
        }
        EntityMeta meta = CACHE.get(name);
        if (meta == null) {
            meta = read(name);
            if (meta != null) {
                CACHE.put(name, meta);
            }
        }
        return meta;
    }

    public static EntityMeta require(String name) {
        EntityMeta meta = get(name);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for " + name);
        }
        return meta;
    }

    private static EntityMeta read(String name) {
        InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + name + ".meta");
        if (in == null) {
            return null;
        }
        EntityMeta meta = new EntityMeta();
        meta.name = name;
        meta.entity = name;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int hash = line.indexOf('#');
                String[] w = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
                if (w[0].isEmpty()) {
                    continue;
                }
                switch (w[0]) {
                    case "entity":
                        meta.entity = "none".equals(w[1]) ? null : w[1];
                        if (meta.entity != null && !meta.entity.equals(name)) {
                            meta.fields.putAll(require(meta.entity).fields);
                            meta.opPlugins.addAll(require(meta.entity).opPlugins);
                        }
                        break;
                    case "status": meta.status = w[1]; break;
                    case "plugin": meta.plugins.add(w[1]); break;
                    case "listplugin": meta.listPlugins.add(w[1]); break;
                    case "opplugin": meta.opPlugins.add(w[1]); break;
                    case "list": meta.lists.put(w[1], w[2]); break;
                    case "op": meta.ops.put(w[1], w[2]); break;
                    case "field": meta.fields.put(fieldKey(w[1]), field(w)); break;
                    default: throw new IllegalArgumentException(name + ".meta: " + line);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return meta;
    }

    private static String fieldKey(String path) {
        return path.substring(path.indexOf('.') + 1);
    }

    private static FieldMeta field(String[] w) {
        FieldMeta f = new FieldMeta();
        int dot = w[1].indexOf('.');
        f.entry = dot < 0 ? null : w[1].substring(0, dot);
        f.key = fieldKey(w[1]);
        f.type = w[2];
        for (int i = 3; i < w.length; i++) {
            if (w[i].startsWith("f7=")) {
                f.f7 = w[i].substring(3);
            } else if (w[i].startsWith("default=")) {
                f.dflt = w[i].substring(8);
            } else if (w[i].startsWith("rows=")) {
                f.rows = Integer.parseInt(w[i].substring(5));
            } else if (w[i].startsWith("caption=")) {
                f.caption = w[i].substring(8);
            } else {
                f.ref = w[i];
            }
        }
        return f;
    }
}
