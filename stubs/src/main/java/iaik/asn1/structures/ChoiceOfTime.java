/*
 * Stand-in for the IAIK ASN.1 library: only what cryptoII calls, the work done by BouncyCastle.
 */
package iaik.asn1.structures;

import iaik.asn1.ASN1Object;

import java.util.Date;

import org.bouncycastle.asn1.cms.Time;

/**
 * A UTCTime or GeneralizedTime.
 */
public class ChoiceOfTime {

	private final Date date;

	public ChoiceOfTime() {
		this(new Date());
	}

	public ChoiceOfTime(Date date) {
		this.date = date;
	}

	public ChoiceOfTime(ASN1Object time) {
		this(Time.getInstance(time.toDERObject()).getDate());
	}

	public Date getDate() {
		return date;
	}

	public ASN1Object toASN1Object() {
		return new ASN1Object(new Time(date));
	}
}
