package quarivia;

public class G7221Codec {

  /**
   * Set from the isencoder argument only after a successful init and -1 before that. encode needs
   * a value of at least 1, while decode refuses only the value 1, so 0 selects a decoder.
   */
  int isEncoder=-1;
  PhoneEngine context=null;
  /**
   * Shared by every instance and changed only under the class lock, so two concurrent inits never
   * take the same sequence value.
   */
  static int instanceSeq=0;
  int handle=0;
  /**
   * Left at 2 when initCodec fails, so encode and decode keep refusing until a later init
   * succeeds.
   */
  int state=0; // 0 uninitialized, 1 initialized, 2 busy

  public G7221Codec(PhoneEngine ctx) {
    context=ctx;
  }

  /**
   * Creates the shared G7221 on the context once, under context.lock, then takes a handle and asks
   * that shared object to set up this handle. Returns true only when G7221Init returns a positive
   * value.
   */
  public synchronized boolean initCodec(int isencoder,int bitrate,int samplerate) {
    try {
      state=2;

      if (context.lock==null) context.lock=new Object();

      synchronized(context.lock) {
        if (context.codec==null) {
          if (context.logLevel>=5) context.log(5,"EVENT,G7221Codec create global instance");
          context.codec=new G7221(context);
          if (context.codec.init()) {
            if (context.logLevel>=5) context.log(5,"EVENT,G7221Codec global instance initialized "+PhoneEngine.toText( context.codec.ginitok ));
          }
          else {
            if (context.logLevel>=5) context.log(5,"EVENT,G7221Codec global instance initialization failed "+ PhoneEngine.toText( context.codec.ginitok ));
          }
        }
      }

      // Checked on every call, including when another instance created the shared codec. A failed
      // global init is never retried because context.codec is no longer null.
      if (context.codec.ginitok!=1) {
        if (context.logLevel>=5) context.log(5,"EVENT,G7221Codec global instance init failed "+ PhoneEngine.toText( context.codec.ginitok ));
        return false;
      }
      synchronized(G7221Codec.class) {
        instanceSeq++;
        // Handles cycle through 1 to 9. After handle 9 the next init wraps and gets handle 1
        // again.
        if (instanceSeq>=10) instanceSeq=1;
        handle=instanceSeq;
      }
      if (context.logLevel>=5) context.log(5,"EVENT,G7221Codec init: isencoder: "+PhoneEngine.toText(isencoder)+", bitrate: "+PhoneEngine.toText(bitrate)+", samplerate: "+PhoneEngine.toText(samplerate));
      // This handle is passed on every later encode, decode and destroy call.
      int ret=context.codec.G7221Init(handle,isencoder,bitrate,samplerate);
      if (ret>0) {
        if (context.logLevel>=3) context.log(3,"EVENT,G7221Codec initialized ok. isencoder: "+PhoneEngine.toText(isencoder)+", bitrate: "+PhoneEngine.toText(bitrate)+", samplerate: "+PhoneEngine.toText(samplerate));
        isEncoder=isencoder;
        state=1;
        return true;
      }
      else {
        context.log(2,"ERROR,G7221Codec init failed");
      }
    }
    catch (Throwable ex) {
      context.logError(3,"G7221Codec",ex);
    }
    return false;
  }

  public synchronized boolean destroy() {
    try {
      // Only an initialized codec can be destroyed. State is reset before the shared check, so
      // this object becomes unusable even when false is returned.
      if (state!=1) return false;
      state=0;
      if (context.codec.ginitok!=1) return false;
      int ret=context.codec.G7221Destroy(handle);
      if (ret>0) return true;
    }
    catch (Throwable ex) {
    }
    return false;
  }

  public synchronized int encode(byte[] pcm,int pcmlen,byte[] out) {
    try {
      if (state!=1) {
        if (context.logLevel>=3) context.log(3,"ERROR,G7221 using unitialized codec on encode");
        return 0;
      }
      if (isEncoder<1) {
        if (context.logLevel>=3) context.log(3,"ERROR,G7221 using encoder on decoder codec");
        return 0;
      }
      // PCM input must be 320 to 9000 bytes. Anything outside that range returns 0 without calling
      // the codec.
      if (pcmlen<320 || pcmlen>9000) {
        if (context.logLevel>=3) context.log(3,"ERROR,invalid pcm to G7221 packet length "+PhoneEngine.toText(pcmlen));
        return 0;
      }
      int packetlen=context.codec.G7221Encode(handle,pcm,pcmlen,out);
      // A result outside 32 to 9000, including zero or a negative code, is turned into 0, so
      // callers only need to treat 0 as failure.
      if (packetlen<32 || packetlen>9000) {
        if (out!=null) {
          if (context.logLevel>=3) context.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneEngine.toText( packetlen)+" "+PhoneEngine.toText( out.length));
        }
        else {
          if (context.logLevel>=3) context.log(3,"ERROR,invalid pcm to G7221 packet length2 "+PhoneEngine.toText( packetlen));
        }
        return 0;
      }
      return packetlen;
    }
    catch (Throwable ex) {
      context.logError(3,"g7221encode",ex);
    }
    return 0;
  }

  public synchronized int decode(byte[] packet,int packetlen,byte[] out) {
    try {
      if (state!=1) {
        if (context.logLevel>=3) context.log(3,"ERROR,G7221 using unitialized codec on decode");
        return 0;
      }
      if (isEncoder==1) {
        if (context.logLevel>=3) context.log(3,"ERROR,G7221 using decoder on encoder codec");
        return 0;
      }
      // Packets above 3000 bytes are rejected here, a tighter limit than the 9000-byte ceiling the
      // encoder accepts for its output.
      if (packetlen<32 || packetlen>3000) {
        if (context.logLevel>=3) context.log(3,"ERROR,invalid G7221 to pcm packet length "+PhoneEngine.toText(packetlen));
        return 0;
      }
      int pcmlen=context.codec.G7221Decode(handle,packet,packetlen,out);
      // The same 320 to 9000 range used for encoder input also applies to the decoded PCM length.
      if (pcmlen<320 || pcmlen>9000) {
        if (out!=null) {
          if (context.logLevel>=3) context.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneEngine.toText( pcmlen)+" "+PhoneEngine.toText( out.length));
        }
        else {
          if (context.logLevel>=3) context.log(3,"ERROR,invalid G7221 to pcm packet length 2 "+PhoneEngine.toText( pcmlen));
        }
        return 0;
      }
      return pcmlen;
    }
    catch (Throwable ex) {
      context.logError(3,"g7221decode",ex);
    }
    return 0;
  }

}
