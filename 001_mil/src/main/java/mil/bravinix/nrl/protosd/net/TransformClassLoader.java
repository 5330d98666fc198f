package mil.bravinix.nrl.protosd.net;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Load a class, replacing Sockets/datagram sockets with our own
 * equivalents
 */
public class TransformClassLoader extends ClassLoader
{

	private Hashtable classes = new Hashtable();
	boolean debug = true;

	private static TransformClassLoader transformClassLoader = null;

	/**
	 * This routine will return the singleton instance
	 */
	public static TransformClassLoader getTransformLoaderInstance()
	{
		if ( transformClassLoader == null )
		{

			transformClassLoader = new TransformClassLoader(null);

		}

		return transformClassLoader;
	}

	/**
	 * Always throws; use getTransformLoaderInstance or the one-argument constructor.
	 */
	public TransformClassLoader()
	{
		this(null);
		throw new RuntimeException();
	}

	public TransformClassLoader(ClassLoader p)
	{
		// The argument p is not used; the parent is always the loader of this class.
		super(TransformClassLoader.class.getClassLoader());
	}

	/**
	 * gets called when a class is referenced like a regular class
	 */
	public Class loadClass(String classname) throws ClassNotFoundException
	{
		return loadClass(classname,true);
	}

	/**
	 * gets called when calling directly class.forName for example, or
	 * internally by loadClass(classname)
	 */
	public synchronized Class loadClass(String classname, boolean resolve) throws ClassNotFoundException
	{
		Class clazz = null;
		// Already loaded?
		clazz = (Class)classes.get(classname);
		if ( clazz != null )
		{
			return clazz;
		}

		// If findSystemClass throws, the exception is swallowed and the class falls through to the
		// rewrite path below.
		try
		{

			// Check if transformation needs to be applied
			if ( ! shouldTransform(classname) )
			{
				return findSystemClass(classname);
			}
		}
		catch (Exception e)
		{
		}

		try
		{
			byte bt[] = loadClassData(classname);
			// A null protection domain gives the class the loader's default domain.
			clazz = defineClass(classname, bt, 0, bt.length, null);
			classes.put(classname, clazz);

			return clazz;
		}
		catch (Exception e)
		{
			throw new ClassNotFoundException(classname, e);
		}
	}

	/**
	 * get the rewritten class bytes
	 */
	private byte[] loadClassData(String classname) throws IOException {
		byte[]	bytes = null;
		try
		{
			bytes = JavassistRewrite.rewrite(classname);
			if (bytes == null)
				throw new ClassNotFoundException("could not find class " + classname);
		}
		catch (ClassNotFoundException e)
		{
			throw new IOException(e.getMessage());
		}
		return bytes;

	}

	/**
	 * Mirrors TransformSockets.toTransform; a class is rewritten when its name starts with one of
	 * these prefixes.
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
}
