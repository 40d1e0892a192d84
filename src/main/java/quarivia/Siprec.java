/*
 * Holds the recording metadata for one call leg and converts it between three forms: an XML
 * document in the recording namespace, the fields of this object, and a comma-separated
 * notification line. On the sending side, getXml calls initialize to fill empty fields from the
 * owning endpoint or from otherCall, depending on type, and then substitutes them into a fixed
 * template. On the receiving side, parseXml reads the same fields back out with getAttribute and
 * keeps the current value when a piece is missing; getNotification then flattens them into a
 * report line. Fields are filled only while empty, so repeated calls keep earlier values, and
 * every path logs through engine.
 */
package quarivia;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;

public class Siprec
{
	/**
	 * Type codes: typeName maps them to labels, and describe adds counters only for SRC and SRS.
	 */
	public final static int RECORD_NOT=0;
	public final static int RECORD_SRC=1;
	public final static int RECORD_SRS=2;
	public final static int RECORD_CS=3;
	
	AppCore engine=null;
	Endpoint call = null;//reference to our call
	int type=Siprec.RECORD_NOT;
	/**
	 * Source of ids, addresses and names for every type except CS in initialize; while it is null
	 * those fields stay empty, except sipSessionId, which falls back to a random UUID.
	 */
	Endpoint otherCall=null;
	/**
	 * Counters that describe prints for SRC and SRS legs.
	 */
	int sent=0,received=0;
	/**
	 * An empty string means "not set": initialize and parseXml replace only empty values or values
	 * they actually find.
	 */
	String sessionId="";
	String sipSessionId="";
	String remoteSipSessionId="";
	String participantId="";
	String remoteParticipantId="";
	String aor="";
	String remoteAor="";
	String displayName="";
	String remoteDisplayName="";
	String streamId="";
	String remoteStreamId="";
	String associateTime="";
	String callId="";
	/**
	 * ep must not be null, because engine is read from it and every logging path, including this
	 * catch, uses engine.
	 */
	public Siprec(int typeToUse,Endpoint ep)
	{
		try 
		{
			type = typeToUse;
			call=ep;
			engine=call.engine;
		} catch(Throwable t) 
		{
			engine.logException("siprec ctor",t);
		}
	}
	/**
	 * Any value outside 0 to 3 gives UNKNOWN.
	 */
	String typeName()
	{
		switch(type){
		case Siprec.RECORD_NOT:
			return "NOT";
		case Siprec.RECORD_SRC:
			return "SRC";
		case Siprec.RECORD_SRS:
			return "SRS";
		case Siprec.RECORD_CS:
			return "CS";
		default:
			return "UNKNOWN";
		}
	}
	/**
	 * Fills each field that is still empty. step records the last stage reached so the logged
	 * exception shows where it stopped; for example, a CS leg whose call.peer is null fails at
	 * step 4, and later fields stay empty.
	 */
	void initialize()
	{
		int step=0;
		try{
			step=1;
			// Returns before touching any field, so every field stays empty.
			if (call==null)
			{
				engine.log(3, "WARNING, siprec no ep at init");
				return;
			}
			step=2;
			if (sessionId.length()<1)
				sessionId = Hashes.hash(UUID.randomUUID().toString());
			step=3;
			// CS takes its own session from call, and other types take it from otherCall; if
			// neither gives a value, a random UUID is used.
			if (sipSessionId.length()<1 && type == Siprec.RECORD_CS)
				sipSessionId = call.sipSessionId;
			if (sipSessionId.length()<1 && type != Siprec.RECORD_CS && otherCall != null)
				sipSessionId = otherCall.sipSessionId;
			if (sipSessionId.length()<1)
				sipSessionId = UUID.randomUUID().toString();
			step=4;
			// Only CS and SRC set a remote session id here, and there is no random fallback, so it
			// can stay empty.
			if (remoteSipSessionId.length()<1 && type == Siprec.RECORD_CS)
				remoteSipSessionId = call.peer.sipSessionId;
			if (remoteSipSessionId.length()<1 && type == Siprec.RECORD_SRC && otherCall != null)
				remoteSipSessionId = otherCall.peer.sipSessionId;
			step=5;
			if (aor.length()<1 && type == Siprec.RECORD_CS)
				aor = call.getUriWithPrefix();
			if (aor.length()<1 && type != Siprec.RECORD_CS && otherCall!=null)
				aor = otherCall.getUriWithPrefix();
			step=6;
			if (remoteAor.length()<1 && type == Siprec.RECORD_CS)
				remoteAor = call.getContactUri();
			if (remoteAor.length()<1 && type != Siprec.RECORD_CS && otherCall!=null)
				remoteAor = otherCall.getContactUri();
			step=7;
			if (displayName.length()<1 && type == Siprec.RECORD_CS)	
				displayName = call.getLocalPartyDisplayName();
			if (displayName.length()<1 && type != Siprec.RECORD_CS && otherCall != null)	
				displayName = otherCall.getLocalPartyDisplayName();
			step=8;
			if (remoteDisplayName.length()<1 && type == Siprec.RECORD_CS)	
				remoteDisplayName = call.getOtherPartyFullName();
			if (remoteDisplayName.length()<1 && type != Siprec.RECORD_CS && otherCall != null)	
				remoteDisplayName = otherCall.getOtherPartyFullName();
			step=9;
			// No endpoint supplies these ids, so each one is a hash of its own random UUID and the
			// local and remote values differ.
			if (participantId.length()<1)
				participantId = Hashes.hash(UUID.randomUUID().toString());
			if (remoteParticipantId.length()<1)
				remoteParticipantId = Hashes.hash(UUID.randomUUID().toString());
			step=10;
			if (streamId.length()<1)
				streamId = Hashes.hash(UUID.randomUUID().toString());
			if (remoteStreamId.length()<1)
				remoteStreamId = Hashes.hash(UUID.randomUUID().toString());
			step=11;
			if (associateTime.length()<1)
				associateTime = Siprec.timestampGmt();
			step=12;
			// Tries call first and uses otherCall only if call gave nothing.
			if (callId.length()<1)	
				callId = call.sipCallId;
			if (callId.length()<1 && otherCall != null)	
				callId = otherCall.sipCallId;
		}catch(Throwable t) 
		{
			engine.logException("siprec Init " + AppCore.intToString(step),t);
		}
	}
	/**
	 * Colons are left out of the time, so 14:05:09 GMT ends in T140509; any error falls back to
	 * AppCore.getTimestamp.
	 */
	public static String timestampGmt()
	{
		// Current GMT time formatted as yyyy-MM-ddTHHmmss
		try{
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HHmmss");
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			return format.format(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTime());
		}catch(Throwable t){return (AppCore.getTimestamp());}
	}
	String getXml()
	{
		try{
			// Other types are only warned about and still get XML.
			if (type!=Siprec.RECORD_SRC) {engine.log(3, "WARNING, siprec get xml not for SRC");}
			// Runs first so that every placeholder has a value, generated if necessary.
			initialize();
			String ret="";
			ret = ret + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n";
			ret = ret + "<recording xmlns='urn:ietf:params:xml:ns:recording:1'>\r\n";
			ret = ret + "	<datamode>complete</datamode>\r\n";
			ret = ret + "	<session session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<sipSessionID>PARAM_SIPSESSIONID;remote=PARAM_REMOTE_SIPSESSIONID</sipSessionID>\r\n";
			ret = ret + "		<sipCallID>PARAM_CALLID</sipCallID>\r\n";
			ret = ret + "	</session>\r\n";
			ret = ret + "	<participant participant_id=\"PARAM_PARTICIPANTID\">\r\n";
			ret = ret + "		<nameID aor=\"PARAM_AOR\">\r\n";
			ret = ret + "			<name>PARAM_DISPLAYNAME</name>\r\n";
			ret = ret + "		</nameID>\r\n";
			ret = ret + "	</participant>\r\n";
			ret = ret + "	<participant participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
			ret = ret + "		<nameID aor=\"PARAM_REMOTE_AOR\">\r\n";
			ret = ret + "			<name>PARAM_REMOTE_DISPLAYNAME</name>\r\n";
			ret = ret + "		</nameID>\r\n";
			ret = ret + "	</participant>\r\n";
			ret = ret + "	<stream stream_id=\"PARAM_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<label>1</label>\r\n";
			ret = ret + "	</stream>\r\n";
			ret = ret + "	<stream stream_id=\"PARAM_REMOTE_STREAMID\" session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<label>2</label>\r\n";
			ret = ret + "	</stream>\r\n";
			ret = ret + "	<sessionrecordingassoc session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<associate-time>PARAM_DATETIME</associate-time>\r\n";
			ret = ret + "	</sessionrecordingassoc>\r\n";
			ret = ret + "	<participantsessionassoc participant_id=\"PARAM_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<associate-time>PARAM_DATETIME</associate-time>\r\n";
			ret = ret + "	</participantsessionassoc>\r\n";
			ret = ret + "	<participantsessionassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\" session_id=\"PARAM_SESSIONID\">\r\n";
			ret = ret + "		<associate-time>PARAM_DATETIME</associate-time>\r\n";
			ret = ret + "	</participantsessionassoc>\r\n";
			ret = ret + "	<participantstreamassoc participant_id=\"PARAM_PARTICIPANTID\">\r\n";
			ret = ret + "		<send>PARAM_STREAMID</send>\r\n";
			ret = ret + "		<recv>PARAM_REMOTE_STREAMID</recv>\r\n";
			ret = ret + "	</participantstreamassoc>\r\n";
			ret = ret + "	<participantstreamassoc participant_id=\"PARAM_REMOTE_PARTICIPANTID\">\r\n";
			ret = ret + "		<send>PARAM_REMOTE_STREAMID</send>\r\n";
			ret = ret + "		<recv>PARAM_STREAMID</recv>\r\n";
			ret = ret + "	</participantstreamassoc>\r\n";
			ret = ret + "</recording>\r\n";
			// Each value is XML-escaped before substitution so that quotes, ampersands and angle
			// brackets in names or URIs cannot break the attributes or elements they land in.
			ret = engine.replaceString(ret, "PARAM_DATETIME", xmlEscape(associateTime), true);
			ret = engine.replaceString(ret, "PARAM_REMOTE_STREAMID", xmlEscape(remoteStreamId), true);
			ret = engine.replaceString(ret, "PARAM_STREAMID", xmlEscape(streamId), true);
			ret = engine.replaceString(ret, "PARAM_REMOTE_DISPLAYNAME", xmlEscape(remoteDisplayName), true);
			ret = engine.replaceString(ret, "PARAM_DISPLAYNAME", xmlEscape(displayName), true);
			ret = engine.replaceString(ret, "PARAM_REMOTE_PARTICIPANTID", xmlEscape(remoteParticipantId), true);
			ret = engine.replaceString(ret, "PARAM_PARTICIPANTID", xmlEscape(participantId), true);
			ret = engine.replaceString(ret, "PARAM_REMOTE_SIPSESSIONID", xmlEscape(remoteSipSessionId), true);
			ret = engine.replaceString(ret, "PARAM_SIPSESSIONID", xmlEscape(sipSessionId), true);
			ret = engine.replaceString(ret, "PARAM_SESSIONID", xmlEscape(sessionId), true);
			ret = engine.replaceString(ret, "PARAM_REMOTE_AOR", xmlEscape(remoteAor), true);
			ret = engine.replaceString(ret, "PARAM_AOR", xmlEscape(aor), true);
			ret = engine.replaceString(ret, "PARAM_CALLID", xmlEscape(callId), true);
			return (ret);
		}
		catch (Throwable t)
		{
			engine.logException("siprec GetXML",t);
		}
		// Reached only after an exception, so callers get an empty string rather than partial XML.
		return("");
	}
	/**
	 * Returns null for null; for example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
	 */
	private static String xmlEscape(String s)
	{
		if (s == null) return s;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	/**
	 * Returns defaultValue whenever nothing usable is found, so callers keep their current value.
	 * Example: from ` session_id="abc" x="y">` the ` attr=` form yields `"abc" x="y"`. Cutting at
	 * the first space gives `"abc"`, and stripping quotes gives abc.
	 */
	String getAttribute(String from, String within, String attr, String defaultValue)
	{
		String ret="";
		if (from.length()<1) {return(defaultValue);}
		// Narrows the search to the text after the first occurrence of within, so an attribute of
		// an earlier element is not picked up.
		if (within.length()>0)
			from = engine.substringAfter(from, within, false);
		if (from.length()<1) {return(defaultValue);}
		// Three forms are tried in turn: a space-prefixed attr=, then element text between <attr>
		// and the next </, then a newline-prefixed attr=.
		ret = engine.substringBetween(from, " "+attr+"=",">",false).trim();
		boolean isElementText = false;
		if (ret.length()<1)
		{
			// From <sipCallID>abc</sipCallID> this gives abc and marks the result as element text.
			ret = engine.substringBetween(from, "<"+attr+">","</", false).trim();
			isElementText = ret.length()>0;
		}
		if (ret.length()<1)
			ret = engine.substringBetween(from, "\n"+attr+"=",">", false).trim();
		if (ret.length()<1) {return(defaultValue);}
		ret = ret.trim();
		// An attribute value ends at the first space; element text such as `<name>a b</name>` is kept whole.
		if (ret.contains(" ") && !isElementText)
			ret = engine.substringBefore(ret, " ", false);
		// Removes at most one quote of either kind from each end.
		if (ret.length()>0 && (ret.charAt(0)=='\'' || ret.charAt(0)=='"'))
			ret = ret.substring(1);
		if (ret.length()>0 && (ret.charAt(ret.length()-1)=='\'' || ret.charAt(ret.length()-1)=='"'))
			ret = ret.substring(0,ret.length()-1);
		ret = ret.trim();
		if (ret.length()<1) {return(defaultValue);}
		return (ret);		
	}
	/**
	 * Reads the first participant element as the local party and a later one as the remote party;
	 * every lookup passes the current value as its default, so parts missing from the XML leave
	 * earlier state unchanged.
	 */
	void parseXml(String xml)
	{
		try{
			String cand="";
			String part1="";
			String part2="";
			if (type!=Siprec.RECORD_SRS && type!=Siprec.RECORD_SRC) 
				{engine.log(3, "EVENT, (warn) siprec parse xml not for RS");}
			sessionId = getAttribute(xml,"<session","session_id",sessionId);
			// A value such as a;remote=b splits into sipSessionId a and remoteSipSessionId b,
			// matching the form getXml writes.
			cand = getAttribute(xml,"<session","sipSessionID",sipSessionId);
			if (cand.contains(";remote="))
			{
				part1 = engine.substringBefore(cand,";remote=",false).trim();
				if (part1.length()>0) {sipSessionId = part1;}
				part1 = engine.substringAfter(cand,";remote=",false).trim();
				if (part1.length()>0) {remoteSipSessionId = part1;}
			}
			else
			if (cand.length()>0) sipSessionId = cand;
			// The first participant element is taken as the local party.
			part1 = engine.substringBetween(xml, "<participant", "</participant>", false);
			// Ensures a space in front of the first attribute so that the " participant_id=" form
			// can match.
			part1 = " " + part1;
			participantId = getAttribute(part1,"","participant_id",participantId);
			aor = getAttribute(part1,"<nameID","aor",aor);
			displayName = getAttribute(part1,"<nameID","name",displayName);
			// The remote party is searched for in the text after the first closing participant
			// tag.
			part2 = engine.substringAfter(xml, "</participant>",false);
			remoteParticipantId = getAttribute(part2,"","participant_id",remoteParticipantId);
			// A remote id equal to the local one means the same participant was found again, so
			// other anchors are tried in turn; each is used only when the one before it found
			// nothing.
			if (remoteParticipantId.equalsIgnoreCase(participantId)) 
			{
				part2 = engine.substringAfter(xml, "<participant>", false);
				if (part2.length()<1) 
				{
					part2 = engine.substringAfter(xml, "<participant ", false);
				}
				if (part2.length()<1) 
				{
					part2 = engine.substringAfter(xml, "</participantstreamassoc>",true);
					remoteParticipantId = getAttribute(part2,"","participant_id",remoteParticipantId);
					if (remoteParticipantId.equalsIgnoreCase(participantId)) 
					{
						// Last resort: keep everything from the first participant element onward.
						String part3 = engine.substringAfter(xml, "<participant participant_id",false);
						if (part3.length()>0) part2="<participant participant_id"+part3;
					}
				}
			}
			else
			{
				// Normal case: limit the search to the second participant element.
				part2 = engine.substringBetween(part2, "<participant", "</participant>", false);
				part2 = " " + part2;
			}
			remoteParticipantId = getAttribute(part2,"","participant_id",remoteParticipantId);
			remoteAor = getAttribute(part2,"<nameID","aor",remoteAor);
			remoteDisplayName = getAttribute(part2,"<nameID","name",remoteDisplayName);
			// Only the part before ;remote= is kept as the call id; the remote part is dropped.
			cand=getAttribute(xml,"","sipCallID",callId);
			if (cand.contains(";remote="))
			{
				part1 = engine.substringBefore(cand,";remote=",false).trim();
				if (part1.length()>0) {callId = part1;}
			}
			else
			if (cand.length()>0) callId = cand;
			// Takes the first associate-time found; the XML from getXml carries the same time in
			// all three places.
			associateTime = getAttribute(xml,"","associate-time",associateTime);
		} 
		catch (Throwable t) 
		{
			engine.logException("siprec ParseXML",t);
		}
	}
	/**
	 * Parses xml into the fields and then joins 14 values with commas: the SRS tag, report id,
	 * session, call id, local session, local participant, address and name, the remote
	 * counterparts, the call state and the evt flag.
	 */
	String getNotification(String xml,boolean evt)
	{
		try{
			if (type!=Siprec.RECORD_SRS) {engine.log(3, "WARNING, siprec get notification not for SRS");}
			// With no endpoint there is no report id or state, so an empty line is returned.
			if (call==null)
			{
				engine.log(3, "WARNING, siprec no ep at init");
				return("");
			}
			parseXml(xml);
			String ret="";
			String sep=",";
			ret = "SRS"+sep+AppCore.intToString(call.reportId)+sep+sessionId+sep+callId+sep+sipSessionId+sep;
			ret += participantId + sep + aor + sep + displayName+sep;
			ret += remoteSipSessionId + sep + remoteParticipantId + sep + remoteAor + sep + remoteDisplayName+sep;
			ret += engine.stateToString(call.getState())+sep+AppCore.boolToString(evt);
			return(ret);
		}
		catch (Throwable t) 
		{
			engine.logException("siprec ParseXML",t);
			return("");
		}
	}
	/**
	 * Legs other than SRC and SRS give only the label, for example "SIPREC: CS".
	 */
	String describe()
	{
		if (type != Siprec.RECORD_SRC && type != Siprec.RECORD_SRS)
			return("SIPREC: " + typeName());
		return("SIPREC: " + typeName() + "," + "sent: " + AppCore.intToString(sent) + "," + "recv: " + AppCore.intToString(received));
	}
}
