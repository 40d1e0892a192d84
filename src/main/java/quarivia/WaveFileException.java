package quarivia;

class WaveFileException extends java.lang.Throwable
{
  public WaveFileException(PhoneEngine e)
  {
    if (e != null && e.logLevel >= 3)
    {
      e.log(3,
        "WARNING, wave file X1: err");
    }
  }

  public WaveFileException(PhoneEngine e, String text)
  {
    super(text);
    if (e != null && e.logLevel >= 3)
    {
      if(text == null) text = "";
      e.log(3,
        "WARNING, wave file X2: " +
        text);
    }
  }

  public WaveFileException(PhoneEngine e, String text, Throwable ce)
  {
    super(text, ce);
    if (e != null && e.logLevel >= 3)
    {
      if(text == null) text = "";
      e.logException(3,
        "wave file X3: " +
        text, ce);
    }
  }

  public WaveFileException(PhoneEngine e, Throwable ce)
  {
    super(ce);
    if (e != null && e.logLevel >= 3)
    {
      e.logException(3,
        "wave file X4", ce);
    }
  }
}
