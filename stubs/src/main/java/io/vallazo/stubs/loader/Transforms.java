// Host: what Architectury's and Mixin's runtimes apply to classes as they load, done with ASM:
// @ExpectPlatform methods call <package>.<platform>.<Class>Impl, and the @Mixin accessor interfaces
// named in the mixin configs of fabric.mod.json are implemented on their target classes.
package io.vallazo.stubs.loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Transforms {
    static final String EXPECT_PLATFORM = "Ldev/architectury/injectables/annotations/ExpectPlatform;";
    static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";

    private final String platform;
    private final ClassLoader resources;
    /** Target class (internal name) to the accessor interfaces it gets. */
    private final Map<String, List<String>> accessors = new HashMap<>();

    /** resources: where fabric.mod.json, the mixin configs and the classes are read from. */
    public Transforms(String platform, boolean client, ClassLoader resources) {
        this.platform = platform;
        this.resources = resources;
        try {
            // Mixin configs are found only through the mixins array of fabric.mod.json, even when
            // the platform is forge. Forge names its configs in the MixinConfigs attribute of the
            // jar manifest, which is not read here.
            for (URL url : Collections.list(resources.getResources("fabric.mod.json"))) {
                JsonElement mixins = readJson(url).get("mixins");
                if (mixins == null) {
                    continue;
                }
                for (JsonElement entry : mixins.getAsJsonArray()) {
                    String config = entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString();
                    readMixinConfig(config, client);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the mixin configs", e);
        }
    }

    private void readMixinConfig(String config, boolean client) throws IOException {
        URL url = resources.getResource(config);
        if (url == null) {
            throw new IllegalStateException("mixin config " + config + " not found");
        }
        // Only package, mixins, client and server are read from a config. Keys such as refmap and
        // plugin are ignored, so accessor field names are matched as written and not remapped
        // through a refmap as Mixin does, and no config plugin runs.
        JsonObject json = readJson(url);
        String pkg = json.get("package").getAsString().replace('.', '/');
        for (String side : new String[] {"mixins", client ? "client" : "server"}) {
            if (json.get(side) == null) {
                continue;
            }
            for (JsonElement name : json.getAsJsonArray(side)) {
                String mixin = pkg + "/" + name.getAsString().replace('.', '/');
                ClassNode node = read(mixin, ClassReader.SKIP_CODE);
                if (node == null) {
                    throw new IllegalStateException("mixin " + mixin + " not found");
                }
                if ((node.access & Opcodes.ACC_INTERFACE) == 0) {
                    throw new IllegalStateException("only accessor interfaces are supported here: " + mixin);
                }
                AnnotationNode ann = annotation(node.invisibleAnnotations, node.visibleAnnotations, MIXIN);
                if (ann == null) {
                    throw new IllegalStateException(mixin + " has no @Mixin");
                }
                // Only the class literals in @Mixin's value are used. Mixin also accepts target
                // names given as strings in targets, and those are skipped here.
                for (Object target : (List<?>) value(ann, "value", List.of())) {
                    accessors.computeIfAbsent(((Type) target).getInternalName(), k -> new ArrayList<>()).add(mixin);
                }
            }
        }
    }

    /** The changed class file, or null when nothing applies to it. */
    public byte[] transform(String name, byte[] bytes) {
        List<String> mixins = accessors.get(name);
        boolean expect = contains(bytes, EXPECT_PLATFORM);
        if (mixins == null && !expect) {
            return null;
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        if (expect) {
            changed |= expectPlatform(node);
        }
        for (String mixin : mixins == null ? List.<String>of() : mixins) {
            changed |= implementAccessor(node, mixin);
        }
        if (!changed) {
            return null;
        }
        // Only new straight-line code is added, so no stack map frames need computing.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    private boolean expectPlatform(ClassNode node) {
        boolean changed = false;
        int slash = node.name.lastIndexOf('/');
        String impl = node.name.substring(0, slash + 1) + platform + "/" + node.name.substring(slash + 1) + "Impl";
        for (MethodNode method : node.methods) {
            AnnotationNode ann = annotation(method.invisibleAnnotations, method.visibleAnnotations, EXPECT_PLATFORM);
            if (ann == null) {
                continue;
            }
            if ((method.access & Opcodes.ACC_STATIC) == 0) {
                throw new IllegalStateException("@ExpectPlatform on a method that is not static: " + node.name + "." + method.name);
            }
            // The impl may name other types (Forge's takes ServerPlayer): call it with its own descriptor.
            String desc = implDescriptor(impl, method);
            Type[] own = Type.getArgumentTypes(method.desc);
            Type[] theirs = Type.getArgumentTypes(desc);
            InsnList code = new InsnList();
            int slot = 0;
            for (int i = 0; i < own.length; i++) {
                code.add(new VarInsnNode(own[i].getOpcode(Opcodes.ILOAD), slot));
                castIfNeeded(code, own[i], theirs[i]);
                slot += own[i].getSize();
            }
            code.add(new MethodInsnNode(Opcodes.INVOKESTATIC, impl, method.name, desc, false));
            Type ret = Type.getReturnType(method.desc);
            castIfNeeded(code, Type.getReturnType(desc), ret);
            code.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
            method.instructions = code;
            method.tryCatchBlocks.clear();
            method.localVariables = null;
            // Done once: a class seen by two transformers is not redirected twice.
            remove(method.invisibleAnnotations, ann);
            remove(method.visibleAnnotations, ann);
            changed = true;
        }
        return changed;
    }

    private String implDescriptor(String impl, MethodNode method) {
        ClassNode node = read(impl, ClassReader.SKIP_CODE);
        if (node == null) {
            return method.desc; // fails when called, as in the game
        }
        int args = Type.getArgumentTypes(method.desc).length;
        String found = null;
        for (MethodNode m : node.methods) {
            if (m.name.equals(method.name) && (m.access & Opcodes.ACC_STATIC) != 0
                    && Type.getArgumentTypes(m.desc).length == args) {
                if (m.desc.equals(method.desc)) {
                    return m.desc;
                }
                found = m.desc;
            }
        }
        return found != null ? found : method.desc;
    }

    private static void castIfNeeded(InsnList code, Type from, Type to) {
        if (!from.equals(to) && (to.getSort() == Type.OBJECT || to.getSort() == Type.ARRAY)) {
            code.add(new TypeInsnNode(Opcodes.CHECKCAST, to.getInternalName()));
        }
    }

    private boolean implementAccessor(ClassNode target, String mixin) {
        if (target.interfaces.contains(mixin)) {
            return false;
        }
        target.interfaces.add(mixin);
        ClassNode accessor = read(mixin, ClassReader.SKIP_CODE);
        for (MethodNode method : accessor.methods) {
            // Only @Accessor methods get a body here. Mixin also implements @Invoker methods, but
            // here they stay abstract on the target.
            AnnotationNode ann = annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
            if (ann == null) {
                continue;
            }
            String fieldName = (String) value(ann, "value", "");
            if (fieldName.isEmpty()) {
                fieldName = fieldNameOf(method.name);
            }
            FieldNode field = null;
            for (FieldNode f : target.fields) {
                if (f.name.equals(fieldName)) {
                    field = f;
                }
            }
            if (field == null) {
                throw new IllegalStateException("@Accessor " + mixin + "." + method.name + ": no field " + fieldName + " in " + target.name);
            }
            boolean isStatic = (field.access & Opcodes.ACC_STATIC) != 0;
            Type[] args = Type.getArgumentTypes(method.desc);
            Type fieldType = Type.getType(field.desc);
            MethodNode impl = new MethodNode(Opcodes.ACC_PUBLIC, method.name, method.desc, null, null);
            if (args.length == 0) {
                if (!isStatic) {
                    impl.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
                impl.instructions.add(new FieldInsnNode(isStatic ? Opcodes.GETSTATIC : Opcodes.GETFIELD, target.name, field.name, field.desc));
                impl.instructions.add(new InsnNode(fieldType.getOpcode(Opcodes.IRETURN)));
            } else {
                if (!isStatic) {
                    impl.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
                }
                impl.instructions.add(new VarInsnNode(args[0].getOpcode(Opcodes.ILOAD), 1));
                impl.instructions.add(new FieldInsnNode(isStatic ? Opcodes.PUTSTATIC : Opcodes.PUTFIELD, target.name, field.name, field.desc));
                impl.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            target.methods.add(impl);
        }
        return true;
    }

    private static String fieldNameOf(String method) {
        for (String prefix : new String[] {"get", "set", "is"}) {
            if (method.startsWith(prefix) && method.length() > prefix.length()) {
                String rest = method.substring(prefix.length());
                return Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
        }
        return method;
    }

    private ClassNode read(String internalName, int flags) {
        try (InputStream in = resources.getResourceAsStream(internalName + ".class")) {
            if (in == null) {
                return null;
            }
            ClassNode node = new ClassNode();
            new ClassReader(in.readAllBytes()).accept(node, flags);
            return node;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + internalName, e);
        }
    }

    static JsonObject readJson(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible)) {
            for (AnnotationNode ann : list) {
                if (ann.desc.equals(desc)) {
                    return ann;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode ann, String name, Object fallback) {
        if (ann.values != null) {
            for (int i = 0; i < ann.values.size(); i += 2) {
                if (ann.values.get(i).equals(name)) {
                    return ann.values.get(i + 1);
                }
            }
        }
        return fallback;
    }

    private static void remove(List<AnnotationNode> list, AnnotationNode ann) {
        if (list != null) {
            list.remove(ann);
        }
    }

    /** Whether the class file holds this string (in its constant pool): a cheap first filter. */
    static boolean contains(byte[] bytes, String text) {
        byte[] needle = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i <= bytes.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (bytes[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
