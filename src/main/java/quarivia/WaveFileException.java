/*
 * An error type for wave files, built on Throwable rather than Exception. Each of its four
 * constructors logs a level 3 warning through the engine, with the text and cause when given, if
 * the engine is non-null and its logLevel is 3 or more. The text and cause are passed to
 * Throwable.
 */
package quarivia;

class WaveFileException extends java.lang.Throwable
{
  public WaveFileException(PhoneEngine engine)
  {
    if (engine != null && engine.logLevel >= 3)
    {
      engine.log(3,
        "WARNING, wave file X1: err");
    }
  }

  public WaveFileException(PhoneEngine engine, String text)
  {
    super(text);
    if (engine != null && engine.logLevel >= 3)
    {
      // Replaced only after super, so a null message stays null and only the log line uses "".
      if(text == null) text = "";
      engine.log(3,
        "WARNING, wave file X2: " +
        text);
    }
  }

  public WaveFileException(PhoneEngine engine, String text, Throwable cause)
  {
    super(text, cause);
    if (engine != null && engine.logLevel >= 3)
    {
      if(text == null) text = "";
      engine.logException(3,
        "wave file X3: " +
        text, cause);
    }
  }

  public WaveFileException(PhoneEngine engine, Throwable cause)
  {
    super(cause);
    if (engine != null && engine.logLevel >= 3)
    {
      engine.logException(3,
        "wave file X4", cause);
    }
  }
}
