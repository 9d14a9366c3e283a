/* Stand-in for SpongePowered Mixin: a small load-time weaver (not the real library). */
package org.spongepowered.asm.weaver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.*;

/**
 * Java agent that reads the mixin configs named by every {@code fabric.mod.json} on the class path
 * and weaves the listed mixins into their targets as those load. Supports what the mod's mixins
 * use: copied members ({@code @Unique}, helpers, static initializers), {@code @Inject} at
 * HEAD/RETURN/TAIL, {@code @ModifyArg} at an INVOKE, {@code @Invoker}.
 */
public final class MixinWeaver implements ClassFileTransformer, Opcodes {
    private static final String PKG = "Lorg/spongepowered/asm/mixin/";
    private static final String MIXIN = PKG + "Mixin;", UNIQUE = PKG + "Unique;";
    private static final String INVOKER = PKG + "gen/Invoker;";
    private static final String INJECT = PKG + "injection/Inject;", MODIFY_ARG = PKG + "injection/ModifyArg;";
    private static final String CI = "org/spongepowered/asm/mixin/injection/callback/CallbackInfo";
    private static final String CIR = CI + "Returnable";

    /** Target internal name -> mixin internal names, in config order. */
    private final Map<String, List<String>> mixinsByTarget = new LinkedHashMap<>();
    private final Map<String, byte[]> mixinBytes = new HashMap<>();

    /** Agent entry point: reads the configs and installs the transformer. */
    public static void premain(String args, Instrumentation inst) {
        MixinWeaver weaver = new MixinWeaver();
        try {
            weaver.readConfigs(ClassLoader.getSystemClassLoader());
        } catch (IOException e) {
            throw new IllegalStateException("[Mixin] cannot read mixin configs", e);
        }
        inst.addTransformer(weaver);
    }

    private void readConfigs(ClassLoader loader) throws IOException {
        Set<String> configs = new LinkedHashSet<>();
        for (Enumeration<URL> mods = loader.getResources("fabric.mod.json"); mods.hasMoreElements(); ) {
            JsonArray list = readJson(mods.nextElement()).getAsJsonArray("mixins");
            for (JsonElement e : list == null ? new JsonArray() : list) {
                // An object entry gives only its config name here and its environment is never
                // read, so the config is loaded on either side, whereas Fabric's loader skips a
                // config whose environment does not match.
                configs.add(e.isJsonObject() ? e.getAsJsonObject().get("config").getAsString() : e.getAsString());
            }
        }
        for (String config : configs) {
            URL url = loader.getResource(config);
            if (url == null) {
                throw new IllegalStateException("[Mixin] config not found on the class path: " + config);
            }
            JsonObject json = readJson(url);
            String pkg = json.get("package").getAsString();
            // Only the mixins and client lists are read, and both always apply; Mixin also reads a
            // server list and applies the client and server lists only on their own side.
            for (String key : new String[] {"mixins", "client"}) {
                JsonArray names = json.getAsJsonArray(key);
                for (JsonElement name : names == null ? new JsonArray() : names) {
                    register(loader, (pkg + "." + name.getAsString()).replace('.', '/'));
                }
            }
        }
    }

    private static JsonObject readJson(URL url) throws IOException {
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        }
    }

    /** Reads a mixin's bytes (without loading the class) and files it under its targets. */
    private void register(ClassLoader loader, String mixin) throws IOException {
        if (mixinBytes.containsKey(mixin)) {
            return;
        }
        byte[] bytes = readClass(loader, mixin);
        if (bytes == null) {
            throw new IllegalStateException("[Mixin] mixin class not found: " + mixin);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        AnnotationNode ann = find(node.visibleAnnotations, node.invisibleAnnotations, MIXIN);
        if (ann == null) {
            throw new IllegalStateException("[Mixin] " + mixin + " has no @Mixin annotation");
        }
        mixinBytes.put(mixin, bytes);
        List<String> targets = new ArrayList<>();
        for (Object t : (List<?>) value(ann, "value", List.of())) {
            targets.add(((Type) t).getInternalName());
        }
        for (Object t : (List<?>) value(ann, "targets", List.of())) {
            targets.add(((String) t).replace('.', '/'));
        }
        for (String t : targets) {
            mixinsByTarget.computeIfAbsent(t, k -> new ArrayList<>()).add(mixin);
        }
    }

    private static byte[] readClass(ClassLoader loader, String internalName) throws IOException {
        ClassLoader l = loader != null ? loader : ClassLoader.getSystemClassLoader();
        try (InputStream in = l.getResourceAsStream(internalName + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined,
                            ProtectionDomain domain, byte[] bytes) {
        List<String> mixins = className == null ? null : mixinsByTarget.get(className);
        if (mixins == null || redefined != null || mixinBytes.containsKey(className)) {
            return null;
        }
        try {
            ClassNode target = new ClassNode();
            new ClassReader(bytes).accept(target, ClassReader.SKIP_FRAMES);
            List<MethodNode> originals = new ArrayList<>(target.methods);
            Set<AbstractInsnNode> originalInsns = Collections.newSetFromMap(new IdentityHashMap<>());
            for (MethodNode m : originals) {
                originalInsns.addAll(List.of(m.instructions.toArray()));
            }
            // Mixins apply in config order; the priority attribute, which Mixin uses to order
            // mixins on one target, is never read.
            for (String mixin : mixins) {
                ClassNode node = new ClassNode();
                new ClassReader(mixinBytes.get(mixin)).accept(node, ClassReader.SKIP_FRAMES);
                new Weaving(target, node, originals, originalInsns).apply();
            }
            ClassWriter writer = new LoaderClassWriter(loader);
            target.accept(writer);
            byte[] woven = writer.toByteArray();
            for (String mixin : mixins) {
                System.out.println("[Mixin] applied " + mixin.replace('/', '.') + " to " + className.replace('/', '.'));
            }
            return woven;
        } catch (Throwable t) {
            System.out.println("[Mixin] failed to weave " + className.replace('/', '.') + ":");
            t.printStackTrace(System.out);
            return null;
        }
    }

    /** Applies one mixin to one target class node. */
    private static final class Weaving {
        private final ClassNode target, mixin;
        private final List<MethodNode> originals;
        private final Set<AbstractInsnNode> originalInsns;

        Weaving(ClassNode target, ClassNode mixin, List<MethodNode> originals, Set<AbstractInsnNode> originalInsns) {
            this.target = target;
            this.mixin = mixin;
            this.originals = originals;
            this.originalInsns = originalInsns;
        }

        void apply() {
            // @Shadow is not handled: each mixin field is copied, so a shadowed field throws on
            // its name clash, whereas Mixin binds it to the target's field.
            for (FieldNode f : mixin.fields) {
                for (FieldNode existing : target.fields) {
                    if (existing.name.equals(f.name)) {
                        throw new IllegalStateException(mixin.name + ": field " + f.name + " already in " + target.name);
                    }
                }
                f.desc = retype(f.desc);
                target.fields.add(f);
            }
            List<MethodNode> handlers = new ArrayList<>();
            for (MethodNode m : mixin.methods) {
                retarget(m);
                // Mixin constructors are dropped along with their field initializers, whereas
                // Mixin merges such initializer code into the target's constructors.
                if (m.name.equals("<init>")) {
                    continue;
                } else if (m.name.equals("<clinit>")) {
                    mergeClinit(m);
                } else if ((m.access & ACC_ABSTRACT) != 0) {
                    // An abstract method without @Invoker, such as an @Accessor one, gets no body
                    // and is dropped, whereas Mixin generates a getter or setter for @Accessor.
                    AnnotationNode inv = annotation(m, INVOKER);
                    if (inv != null) {
                        addMethod(invoker(m, (String) value(inv, "value", "")), false);
                    }
                } else {
                    // Handlers keep their own names in the target, whereas Mixin renames injector
                    // handlers with a generated prefix; here a handler with the same name and
                    // descriptor as a target method overwrites it.
                    addMethod(m, annotation(m, UNIQUE) != null);
                    handlers.add(m);
                }
            }
            for (MethodNode h : handlers) {
                AnnotationNode inject = annotation(h, INJECT), modify = annotation(h, MODIFY_ARG);
                if (inject != null) {
                    inject(h, inject);
                } else if (modify != null) {
                    modifyArg(h, modify);
                }
            }
        }

        /** Rewrites every reference to the mixin class into one to the target. */
        private void retarget(MethodNode m) {
            m.desc = retype(m.desc);
            if (m.signature != null) {
                m.signature = retype(m.signature);
            }
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof FieldInsnNode f) {
                    f.owner = owner(f.owner);
                    f.desc = retype(f.desc);
                } else if (insn instanceof MethodInsnNode mi) {
                    mi.owner = owner(mi.owner);
                    mi.desc = retype(mi.desc);
                } else if (insn instanceof TypeInsnNode t) {
                    t.desc = t.desc.startsWith("[") ? retype(t.desc) : owner(t.desc);
                } else if (insn instanceof LdcInsnNode ldc) {
                    ldc.cst = constant(ldc.cst);
                } else if (insn instanceof MultiANewArrayInsnNode ma) {
                    ma.desc = retype(ma.desc);
                } else if (insn instanceof InvokeDynamicInsnNode indy) {
                    indy.desc = retype(indy.desc);
                    indy.bsm = (Handle) constant(indy.bsm);
                    for (int i = 0; i < indy.bsmArgs.length; i++) {
                        indy.bsmArgs[i] = constant(indy.bsmArgs[i]);
                    }
                }
            }
            if (m.localVariables != null) {
                for (LocalVariableNode lv : m.localVariables) {
                    lv.desc = retype(lv.desc);
                    lv.signature = null;
                }
            }
        }

        private String owner(String name) {
            return name.equals(mixin.name) ? target.name : name;
        }

        private String retype(String desc) {
            return desc.replace("L" + mixin.name + ";", "L" + target.name + ";");
        }

        private Object constant(Object c) {
            if (c instanceof Type t) {
                return Type.getType(retype(t.getDescriptor()));
            } else if (c instanceof Handle h) {
                return new Handle(h.getTag(), owner(h.getOwner()), h.getName(), retype(h.getDesc()), h.isInterface());
            }
            return c;
        }

        /** Prepends the mixin's static initializer to the target's (or adds it). */
        private void mergeClinit(MethodNode clinit) {
            MethodNode existing = method(target, "<clinit>", "()V");
            if (existing == null) {
                target.methods.add(clinit);
                return;
            }
            LabelNode end = new LabelNode();
            for (AbstractInsnNode insn : clinit.instructions.toArray()) {
                if (insn.getOpcode() == RETURN) {
                    clinit.instructions.set(insn, new JumpInsnNode(GOTO, end));
                }
            }
            clinit.instructions.add(end);
            existing.instructions.insert(clinit.instructions);
            existing.tryCatchBlocks.addAll(0, clinit.tryCatchBlocks);
        }

        /** Adds a copied method; a non-unique one overwrites a target method of the same signature. */
        private void addMethod(MethodNode m, boolean unique) {
            MethodNode existing = method(target, m.name, m.desc);
            if (existing != null) {
                if (unique) {
                    throw new IllegalStateException(mixin.name + ": @Unique method " + m.name + " clashes with " + target.name);
                }
                target.methods.remove(existing);
            }
            target.methods.add(m);
        }

        /** Generates the body of an {@code @Invoker}: calls the named target method with the same descriptor. */
        private MethodNode invoker(MethodNode m, String name) {
            if (name.isEmpty()) {
                String rest = m.name.replaceFirst("^(invoke|call)", "");
                name = Character.toLowerCase(rest.charAt(0)) + rest.substring(1);
            }
            boolean isStatic = (m.access & ACC_STATIC) != 0;
            MethodNode callee = method(target, name, m.desc);
            int op = isStatic ? INVOKESTATIC : callee != null && (callee.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
            MethodNode gen = new MethodNode(m.access & ~ACC_ABSTRACT, m.name, m.desc, null,
                    m.exceptions.toArray(new String[0]));
            int slot = 0;
            if (!isStatic) {
                gen.instructions.add(new VarInsnNode(ALOAD, slot++));
            }
            for (Type arg : Type.getArgumentTypes(m.desc)) {
                gen.instructions.add(new VarInsnNode(arg.getOpcode(ILOAD), slot));
                slot += arg.getSize();
            }
            gen.instructions.add(new MethodInsnNode(op, target.name, name, m.desc, false));
            gen.instructions.add(new InsnNode(Type.getReturnType(m.desc).getOpcode(IRETURN)));
            return gen;
        }

        /** The original target methods selected by {@code method = "name"} or {@code "name(args)ret"}. */
        private List<MethodNode> selected(MethodNode handler, AnnotationNode ann) {
            List<MethodNode> found = new ArrayList<>();
            for (Object sel : (List<?>) value(ann, "method", List.of())) {
                String s = (String) sel;
                int paren = s.indexOf('(');
                for (MethodNode m : originals) {
                    if (paren < 0 ? m.name.equals(s) : (m.name + m.desc).equals(s)) {
                        found.add(m);
                    }
                }
            }
            if (found.isEmpty()) {
                throw new IllegalStateException(where(handler) + ": no target method " + value(ann, "method", null));
            }
            return found;
        }

        private String where(MethodNode handler) {
            return mixin.name.replace('/', '.') + "." + handler.name;
        }

        private void inject(MethodNode handler, AnnotationNode ann) {
            boolean cancellable = (Boolean) value(ann, "cancellable", false);
            for (MethodNode m : selected(handler, ann)) {
                for (Object a : (List<?>) value(ann, "at", List.of())) {
                    String at = (String) value((AnnotationNode) a, "value", "");
                    List<AbstractInsnNode> returns = new ArrayList<>();
                    for (AbstractInsnNode insn : m.instructions) {
                        if (insn.getOpcode() >= IRETURN && insn.getOpcode() <= RETURN && originalInsns.contains(insn)) {
                            returns.add(insn);
                        }
                    }
                    switch (at) {
                        case "HEAD" -> {
                            if (m.name.equals("<init>")) {
                                throw new UnsupportedOperationException(where(handler) + ": HEAD of a constructor");
                            }
                            m.instructions.insert(callback(m, handler, cancellable, false));
                        }
                        case "RETURN" -> returns.forEach(r -> m.instructions.insertBefore(r, callback(m, handler, cancellable, true)));
                        case "TAIL" -> {
                            if (returns.isEmpty()) {
                                throw new IllegalStateException(where(handler) + ": no RETURN in " + m.name);
                            }
                            m.instructions.insertBefore(returns.get(returns.size() - 1), callback(m, handler, cancellable, true));
                        }
                        // Injection points other than HEAD, RETURN and TAIL, such as INVOKE or
                        // FIELD, throw here, though Mixin accepts them for @Inject; shift, ordinal
                        // and local capture are not read either.
                        default -> throw new UnsupportedOperationException(where(handler) + ": @At(\"" + at + "\") for @Inject");
                    }
                }
            }
        }

        /** Code that builds the callback info, calls the handler and honours cancel / return value. */
        private InsnList callback(MethodNode m, MethodNode handler, boolean cancellable, boolean atReturn) {
            Type ret = Type.getReturnType(m.desc);
            boolean isVoid = ret.getSort() == Type.VOID, isStatic = (m.access & ACC_STATIC) != 0;
            String info = isVoid ? CI : CIR;
            Type[] args = Type.getArgumentTypes(m.desc), hargs = Type.getArgumentTypes(handler.desc);
            int n = hargs.length - 1;
            boolean argsOk = n >= 0 && n <= args.length && hargs[n].getInternalName().equals(info)
                    && Type.getReturnType(handler.desc).getSort() == Type.VOID
                    && isStatic == ((handler.access & ACC_STATIC) != 0);
            for (int i = 0; argsOk && i < n; i++) {
                argsOk = hargs[i].equals(args[i]);
            }
            if (!argsOk) {
                throw new IllegalStateException(where(handler) + handler.desc + " does not fit " + m.name + m.desc
                        + " (expects the target's arguments then " + info.substring(info.lastIndexOf('/') + 1) + ")");
            }
            InsnList code = new InsnList();
            int retLocal = m.maxLocals, ciLocal;
            boolean withValue = atReturn && !isVoid;
            if (withValue) {
                m.maxLocals += ret.getSize();
                code.add(new VarInsnNode(ret.getOpcode(ISTORE), retLocal));
            }
            ciLocal = m.maxLocals++;
            code.add(new TypeInsnNode(NEW, info));
            code.add(new InsnNode(DUP));
            code.add(new LdcInsnNode(m.name));
            code.add(new InsnNode(cancellable ? ICONST_1 : ICONST_0));
            if (withValue) {
                code.add(new VarInsnNode(ret.getOpcode(ILOAD), retLocal));
                box(code, ret);
            }
            code.add(new MethodInsnNode(INVOKESPECIAL, info, "<init>",
                    withValue ? "(Ljava/lang/String;ZLjava/lang/Object;)V" : "(Ljava/lang/String;Z)V", false));
            code.add(new VarInsnNode(ASTORE, ciLocal));
            int slot = isStatic ? 0 : 1;
            if (!isStatic) {
                code.add(new VarInsnNode(ALOAD, 0));
            }
            for (int i = 0; i < n; i++) {
                code.add(new VarInsnNode(args[i].getOpcode(ILOAD), slot));
                slot += args[i].getSize();
            }
            code.add(new VarInsnNode(ALOAD, ciLocal));
            code.add(call(handler));
            if (withValue) {
                returnValue(code, ciLocal, ret); // the original xRETURN follows
            } else if (cancellable && !atReturn) {
                LabelNode go = new LabelNode();
                code.add(new VarInsnNode(ALOAD, ciLocal));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, CI, "isCancelled", "()Z", false));
                code.add(new JumpInsnNode(IFEQ, go));
                if (!isVoid) {
                    returnValue(code, ciLocal, ret);
                }
                code.add(new InsnNode(ret.getOpcode(IRETURN)));
                code.add(go);
            }
            return code;
        }

        private void modifyArg(MethodNode handler, AnnotationNode ann) {
            AnnotationNode at = (AnnotationNode) value(ann, "at", null);
            String point = (String) value(at, "value", ""), wanted = (String) value(at, "target", "");
            int semi = wanted.indexOf(';'), paren = wanted.indexOf('(');
            if (!point.equals("INVOKE") || !wanted.startsWith("L") || semi < 0 || paren < semi) {
                throw new UnsupportedOperationException(where(handler) + ": @ModifyArg needs @At(value = \"INVOKE\", target = \"Lowner;name(args)ret\")");
            }
            String owner = wanted.substring(1, semi), name = wanted.substring(semi + 1, paren), desc = wanted.substring(paren);
            Type[] cargs = Type.getArgumentTypes(desc), hargs = Type.getArgumentTypes(handler.desc);
            Type hret = Type.getReturnType(handler.desc);
            int index = (Integer) value(ann, "index", -1);
            if (index < 0) {
                for (int i = 0; i < cargs.length; i++) {
                    if (cargs[i].equals(hret)) {
                        if (index >= 0) {
                            throw new IllegalStateException(where(handler) + ": several arguments of type " + hret + ", give index");
                        }
                        index = i;
                    }
                }
            }
            // The handler must take exactly the one argument; Mixin also accepts a handler that
            // takes all arguments of the invoked method.
            if (index < 0 || index >= cargs.length || !cargs[index].equals(hret)
                    || hargs.length != 1 || !hargs[0].equals(hret)) {
                throw new IllegalStateException(where(handler) + handler.desc + " does not fit argument " + index + " of " + wanted);
            }
            boolean isStatic = (handler.access & ACC_STATIC) != 0;
            int count = 0;
            for (MethodNode m : selected(handler, ann)) {
                if (!isStatic && (m.access & ACC_STATIC) != 0) {
                    throw new IllegalStateException(where(handler) + ": instance handler for static " + m.name);
                }
                for (AbstractInsnNode insn : m.instructions.toArray()) {
                    if (!(insn instanceof MethodInsnNode mi) || !originalInsns.contains(mi)
                            || !mi.owner.equals(owner) || !mi.name.equals(name) || !mi.desc.equals(desc)) {
                        continue;
                    }
                    // Park the call's arguments in fresh locals, reload them with the one replaced.
                    int[] locals = new int[cargs.length];
                    for (int i = 0; i < cargs.length; i++) {
                        locals[i] = m.maxLocals;
                        m.maxLocals += cargs[i].getSize();
                    }
                    InsnList code = new InsnList();
                    for (int i = cargs.length - 1; i >= 0; i--) {
                        code.add(new VarInsnNode(cargs[i].getOpcode(ISTORE), locals[i]));
                    }
                    for (int i = 0; i < cargs.length; i++) {
                        if (i == index && !isStatic) {
                            code.add(new VarInsnNode(ALOAD, 0));
                        }
                        code.add(new VarInsnNode(cargs[i].getOpcode(ILOAD), locals[i]));
                        if (i == index) {
                            code.add(call(handler));
                        }
                    }
                    m.instructions.insertBefore(mi, code);
                    count++;
                }
            }
            if (count == 0) {
                throw new IllegalStateException(where(handler) + ": no call to " + wanted + " in " + value(ann, "method", null));
            }
        }

        /** Invokes a handler that now lives in the target. */
        private MethodInsnNode call(MethodNode handler) {
            int op = (handler.access & ACC_STATIC) != 0 ? INVOKESTATIC
                    : (handler.access & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
            return new MethodInsnNode(op, target.name, handler.name, handler.desc, false);
        }

        /** Pushes {@code cir.getReturnValue()} as the method's return type. */
        private static void returnValue(InsnList code, int ciLocal, Type ret) {
            code.add(new VarInsnNode(ALOAD, ciLocal));
            code.add(new MethodInsnNode(INVOKEVIRTUAL, CIR, "getReturnValue", "()Ljava/lang/Object;", false));
            if (ret.getSort() == Type.OBJECT || ret.getSort() == Type.ARRAY) {
                code.add(new TypeInsnNode(CHECKCAST, ret.getInternalName()));
            } else {
                String box = boxType(ret);
                code.add(new TypeInsnNode(CHECKCAST, box));
                code.add(new MethodInsnNode(INVOKEVIRTUAL, box, ret.getClassName() + "Value", "()" + ret.getDescriptor(), false));
            }
        }

        private static void box(InsnList code, Type t) {
            if (t.getSort() != Type.OBJECT && t.getSort() != Type.ARRAY) {
                String box = boxType(t);
                code.add(new MethodInsnNode(INVOKESTATIC, box, "valueOf", "(" + t.getDescriptor() + ")L" + box + ";", false));
            }
        }

        private static String boxType(Type t) {
            return switch (t.getSort()) {
                case Type.BOOLEAN -> "java/lang/Boolean";
                case Type.CHAR -> "java/lang/Character";
                case Type.BYTE -> "java/lang/Byte";
                case Type.SHORT -> "java/lang/Short";
                case Type.INT -> "java/lang/Integer";
                case Type.FLOAT -> "java/lang/Float";
                case Type.LONG -> "java/lang/Long";
                default -> "java/lang/Double";
            };
        }
    }

    private static MethodNode method(ClassNode c, String name, String desc) {
        for (MethodNode m : c.methods) {
            if (m.name.equals(name) && m.desc.equals(desc)) {
                return m;
            }
        }
        return null;
    }

    private static AnnotationNode annotation(MethodNode m, String desc) {
        return find(m.visibleAnnotations, m.invisibleAnnotations, desc);
    }

    private static AnnotationNode find(List<AnnotationNode> visible, List<AnnotationNode> invisible, String desc) {
        for (List<AnnotationNode> list : List.of(visible == null ? List.<AnnotationNode>of() : visible,
                invisible == null ? List.<AnnotationNode>of() : invisible)) {
            for (AnnotationNode a : list) {
                if (a.desc.equals(desc)) {
                    return a;
                }
            }
        }
        return null;
    }

    private static Object value(AnnotationNode a, String key, Object fallback) {
        if (a != null && a.values != null) {
            for (int i = 0; i < a.values.size(); i += 2) {
                if (a.values.get(i).equals(key)) {
                    return a.values.get(i + 1);
                }
            }
        }
        return fallback;
    }

    /** Computes frames by reading superclass chains as resources, so no class is loaded while weaving. */
    private static final class LoaderClassWriter extends ClassWriter {
        private final ClassLoader loader;

        LoaderClassWriter(ClassLoader loader) {
            super(COMPUTE_FRAMES);
            this.loader = loader;
        }

        @Override
        protected String getCommonSuperClass(String a, String b) {
            List<String> chainA = superChain(a), chainB = superChain(b);
            for (String s : chainA) {
                if (chainB.contains(s)) {
                    return s;
                }
            }
            return "java/lang/Object";
        }

        /** The class and its superclasses; empty for interfaces or classes that cannot be read. */
        private List<String> superChain(String name) {
            List<String> chain = new ArrayList<>();
            try {
                while (name != null) {
                    byte[] bytes = readClass(loader, name);
                    if (bytes == null) {
                        return List.of();
                    }
                    ClassReader r = new ClassReader(bytes);
                    if ((r.getAccess() & ACC_INTERFACE) != 0) {
                        return List.of();
                    }
                    chain.add(name);
                    name = r.getSuperName();
                }
            } catch (IOException e) {
                return List.of();
            }
            return chain;
        }
    }
}
