/*
 * Registers a class-file transformer as a Java agent so that classes under the listed prefixes get
 * their bytes from JavassistRewrite as they load. premain adds one TransformSockets instance, and
 * the JVM then calls transform for each class definition. transform checks the shared loaded list,
 * then the prefix test, and only then rewrites.
 */
package mil.bravinix.nrl.protosd.net;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Java Agent that rewrites JmDNS and PROTOSD classes with
 * JavassistRewrite as they are loaded.
 */
public class TransformSockets implements ClassFileTransformer
{
	/** For logging */
	static Logger logger =
			Logger.getLogger(TransformSockets.class.getName());

	public static boolean debugInstrumentation = false;

	private Instrumentation instrumentation;

	public TransformSockets(Instrumentation instrumentation)
	{
		this.instrumentation = instrumentation;
	
		
	}

	/**
	 * Static and shared by all instances: once a name is recorded, later calls for it (a
	 * redefinition, say) return null and leave the class bytes as given.
	 */
	static Vector<String> loaded = new Vector<String>();


	public byte[] transform(ClassLoader loader,
							String theClassName,
							Class redefiningClass,
							ProtectionDomain domain,
							byte[] bytes)
							throws IllegalClassFormatException
	{
		// The JVM passes internal names with slashes, e.g. "javax/jmdns/JmDNS" becomes
		// "javax.jmdns.JmDNS", so the dotted prefixes can match.
		String className = theClassName.replace('/', '.');
		if ( debugInstrumentation)
		{
			logger.fine("Instrument Agent --> class " + className);
		}
		if ((debugInstrumentation) && (redefiningClass != null ))
		{
			logger.fine("Instrument Agent --> CLASS IS BEING REDEFINED");
		}

		if ( className.equals("java.lang.Shutdown") )
		{
			logger.fine("Instrument Agent --> detected shutdown ...");
		}

		if (loaded.contains(className)) {
			if ( debugInstrumentation )
			{
				logger.fine( "Instrument Agent --> already loaded this class " + className);
			}
			return null;
		}
		// Ignore packages we should not transform
		if ( ! shouldTransform(className) )
		{
			if ( debugInstrumentation )
			{
				logger.fine("Instrument Agent --> class is being ignored " + className);
			}
			loaded.add(className);
			return null;
		}
		if (debugInstrumentation)
		{
			logger.fine("Instrument Agent --> " + className+" not ignored, processing... ");
		}

		byte[] newBytes = null;
		try
		{
			// The supplied bytes are not used; the new bytes come from the class name alone.
			newBytes = JavassistRewrite.rewrite(className);

		}
		catch (ClassNotFoundException e)
		{
			// transform may only throw IllegalClassFormatException, so lookup failures are
			// wrapped, and the JVM keeps the unmodified class; the name stays out of loaded.
			throw new IllegalClassFormatException(e.getMessage());
		}
	  
		
		if (debugInstrumentation)
		{
			logger.fine( "Instrument Agent --> " + className+" being added to loaded class list... ");
		}

		loaded.add(className);
		if (debugInstrumentation)
		{
			logger.fine("Instrument Agent --> Finished " + className);
		}
		return newBytes;
	}

	/**
	 * Each prefix ends in a dot, so "javax.jmdnsx.Foo" does not match.
	 */
	static String toTransform[] = {"javax.jmdns.","mil.bravinix.nrl.protosd."};

	static boolean shouldTransform(String className)
	{
		for (int i = 0; i < toTransform.length; i++)
		{
			if (className.startsWith(toTransform[i]))
			{
				return true;
			}
		}
		return false;
	}

	public static void premain(String agentArgument, Instrumentation instrumentation)
	{
		
		try
		{
		
			instrumentation.addTransformer(new TransformSockets(instrumentation));
			
			if ( debugInstrumentation )
			{
				logger.fine("Instrument Agent --> redefine support = "+instrumentation.isRedefineClassesSupported());
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}
}
