/*
 * Static logging entry points whose bodies are empty, so every call to them does nothing.
 */
package app.logging;

public abstract class Logger
{
	public static void logDebug(String className, String arg)
	{
	}

	public static void logInfo(String className, String arg)
	{
	}

	public static void logError(String className, String message, Throwable e)
	{
	}
}
