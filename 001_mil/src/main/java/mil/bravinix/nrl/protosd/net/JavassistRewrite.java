package mil.bravinix.nrl.protosd.net;

import java.io.IOException;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CodeConverter;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * Rewrites a class so that where it created a java.net.MulticastSocket it creates this package's
 * {@link MulticastSocket}, which follows the multicast group of the current discovery instance.
 * Classes of this package are returned unchanged, since MulticastSocket itself must keep its
 * superclass.
 */
public class JavassistRewrite {

    private static final String NET_PACKAGE = JavassistRewrite.class.getPackage().getName() + ".";

    /**
     * @param className a dotted class name, found on the class path
     * @return the class file, rewritten
     */
    public static byte[] rewrite(String className) throws ClassNotFoundException {
        ClassPool pool = ClassPool.getDefault();
        try {
            CtClass ctClass = pool.get(className);
            if (!className.startsWith(NET_PACKAGE)) {
                CodeConverter converter = new CodeConverter();
                converter.replaceNew(pool.get("java.net.MulticastSocket"), pool.get(MulticastSocket.class.getName()));
                ctClass.instrument(converter);
            }
            byte[] bytes = ctClass.toBytecode();
            ctClass.detach();
            return bytes;
        } catch (NotFoundException | CannotCompileException | IOException e) {
            throw new ClassNotFoundException(className, e);
        }
    }
}
