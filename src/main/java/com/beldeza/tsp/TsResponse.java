package com.beldeza.tsp;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Basic structure for a response that has a valid timestamp token.
 * @see TSAservice#getTimestamp(TsRequest) 
 * @see CertHandler
 */
public final class TsResponse {
	/**
	 * Only INFO and SEVERE messages are written through this logger.
	 */
	private static Logger logger= Logger.getLogger(TsResponse.class.getName());

	private CertHandler theCertHandler=null;
	
	String user;

	private int responseCode;
	private String Comment;
	private TsRequest request;
	private TimeStampResponse theTimeStampResponse=null; 
	private String originOfTimestamp=null;
	/**
	 * Three states: null means not yet evaluated, true or false is the cached result of
	 * isGoodResponse. setTimestamp puts it back to null, and setBadTimestamp forces false.
	 */
	private Boolean isGoodTimestamp=null;
	
	@Override
	public String toString() {
		StringBuffer sb=new StringBuffer();
		sb.append("TsRespone ");	
		
		if (theTimeStampResponse != null){
			sb.append("TimeStampResponse.getTimeStampToken: ");
			if (theTimeStampResponse.getTimeStampToken() != null){
				sb.append("has timestamp token ");
			} else {
				sb.append("NULL ");
			}
			sb.append("status code: ").append(theTimeStampResponse.getStatus())
				.append(" ");
			sb.append("string: ").append(theTimeStampResponse.getStatusString())
				.append(" ");
			sb.append("failInfo: ").append(theTimeStampResponse.getFailInfo())
				.append(" ");
		} else {
			sb.append("TimeStampResponse: NULL ");
		}
		sb.append("originOfTimestamp: ").append(this.getOriginOfTimestamp()).append(" ");
		sb.append("responseCode: ").append(this.getResponseCode()).append(" ");
		sb.append("comment: ").append(this.getStatusString());
		return sb.toString();
	}
	/**
	 * No timestamp response is set, so validateForm always fails. A non-empty comment becomes the
	 * failure message, because responseCode is still 0. With an empty comment the message is "Did
	 * not receive a response".
	 */
	protected TsResponse(String Comment) {
		super();
		this.Comment = Comment;
	}
	
	/**
	 * Makes sure that all member variables are populated down to the timestamp token
	 * within the timestamp.  Does not populate the protected content from the timestamp.
	 * 
	 * @param actualResponse	The encoded TimeStampResponse bytes
	 * @see TimeStampResponse#getEncoded()
	 * @throws TSPException If the bytes cannot be re-created to a TimeStampResponse
	 * @throws IOException If the byte[] content is null, or is not DER-encoded properly
	 */
	public TsResponse(byte[] actualResponse) throws TSPException, IOException {
		super();
		// The request stays null, so validateForm checks structure and status only and cannot
		// match the token to a request.
		theTimeStampResponse = new TimeStampResponse(actualResponse);
	}
	
	public String getUser() {
		return user;		
	}

	/**
	 * Create a TsResponse object, from its constituent parts
	 * @param request
	 * @param response
	 */
	public TsResponse(TsRequest request, TimeStampResponse response) {
		super();
		this.request = request;
		this.theTimeStampResponse = response;
	}

	public TsResponse(TsRequest request) {
		super();
		this.request = request;
	}
	public TsResponse(TsRequest request, byte[] actualResponse) throws TSPException, IOException {
		this(request, new TimeStampResponse(actualResponse));
	}

	/**
	 * Make a TsResponse object with a trusted request object (or you should validate 
	 *	the request before accepting a response object from it.)
	 * @param actualRequest	The TsRequest object as a byte[]
	 * @param actualResponse The timestamp token (and response object) as a byte[]
	 * @see TimeStampResponse#getEncoded()
	 * @throws IOException If the byte[] content is null, or is not DER-encoded properly for either the request or response objects
	 * @throws TSPException If the bytes cannot be re-created to a TimeStampRequest or TimeStampResponse
	 */
	public TsResponse(byte[] actualRequest, byte[] actualResponse) throws IOException, TSPException {
		this(new TsRequest(actualRequest), new TimeStampResponse(actualResponse));
	}
	
	/**
	 * Create a TsResponse from the main data fields of another response (the request and user)
	 * @param response
	 */
	public TsResponse(TsResponse response) {
		// Only the request and user are carried over. The timestamp, response code, comment and
		// origin start empty, so the copy is not good until a timestamp is set.
		this(response.request);
		user=response.user;
	}
	public TimeStampResponse getTimeStampResponse() {
		return theTimeStampResponse;
	}
	/**
	 * Clears out the TimeStamp and isGoodTimestamp properties.  This will force a 
	 *	re-determination of the veracity of the certificate, upon the next call.
	 * @param timestamp 
	 */
	void setTimestamp(TimeStampResponse timestamp) {
		theTimeStampResponse = timestamp;
		// Null forces the next isGoodResponse call to validate again against the new timestamp.
		this.isGoodTimestamp=null;
	}
	
	public TsRequest getRequest() {
		return request;
	}

	/**
	 * Does not re-evaluate whether timestamp (i.e. isGoodTimestamp) is verified truthful
	 * @param request
	 */
	public void setRequest(TsRequest request) {
		// does not re-evaluate whether timestamp is verified truthful
		this.request = request;
	}
	public String getStatusString() {
		return Comment;
	}
	void setStatusString(String comment) {
		Comment = comment;
	}
	public int getResponseCode() {
		return responseCode;
	}
	void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}
	
	/**
	 * Allows for a 'poison' condition to be preclude that this responseobject 
	 *	contains a valid timestamp content, if isGoodTimestamp() would otherwise
	 *	return 'true'.
	 */
	void setBadTimestamp() {
		isGoodTimestamp=false;
	}

	/**
	 * Determines whether the timestamp has a valid form and is signed
	 *	by a trusted certificate. The result is cached.
	 * @return  'true' if the timestamp verifies as valid
	 */
	public boolean isGoodResponse() {
		if (isGoodTimestamp == null) {
			synchronized(this){
				// Checked again under the lock so that only one thread runs validation. Later
				// callers get the cached value.
				if (isGoodTimestamp==null) {
					// Set to false first, so an unchecked exception from the checks below leaves
					// false cached rather than null.
					isGoodTimestamp=false;
					String thisWasTheProblem=null;
					try {
						validateForm();
					} catch (TSPException e1) {
						thisWasTheProblem=e1.getMessage();
					}
					if (!Utility.isEmpty(thisWasTheProblem)) {
						isGoodTimestamp=false;
						logger.info(thisWasTheProblem);
						// The validation message becomes the status string that callers show as
						// the failure reason.
						this.setStatusString(thisWasTheProblem);
						return isGoodTimestamp;
					} else {
						if (this.theCertHandler==null){
							try {
								// A load failure is cached as false and is not retried until
								// setTimestamp resets the state.
								this.theCertHandler=CertHandler.getInstance();
							} catch (IOException e) {
								isGoodTimestamp=false;
								logger.log(Level.SEVERE, "", e);
								this.setStatusString("CertHandler did not load correctly");
								return isGoodTimestamp;
							}
						}
						try {
							// Reached only after validateForm has proven the token is non-null. A
							// token not signed by a trusted certificate throws here.
							CertHandler.isGoodTimestamp(theTimeStampResponse.getTimeStampToken(),theCertHandler);
							isGoodTimestamp=true;
						} catch (TSPValidationException e) {
							isGoodTimestamp=false;
							this.setStatusString(e.getMessage());
							logger.info(e.getMessage());
						}		
					}
				}
				
			}
		}
		return isGoodTimestamp;
	}
	/**
	 * Validates the format only (i.e. ASN1 structure and time), but before it can
	 *	be accepted as a timestamping service, it must be verified to have been signed
	 *	with a trusted root certificate
	 * @throws TSPException	including a readable message, as to what was invalid, if anything
	 */
	public void validateForm() throws TSPException {
		// A non-200 response code with a comment is reported first, using the comment as the
		// message. A non-200 code with an empty comment falls through to the structural checks.
		if (responseCode != 200 && !Utility.isEmpty(Comment)) {
			throw new TSPException(Comment);
		}
		if(theTimeStampResponse == null || theTimeStampResponse.getTimeStampToken() == null) {
			throw new TSPException("Did not receive a response");
		}
		if (request != null) {
			// Throws TSPException if the token does not answer this request. Without a request
			// this match is skipped.
			theTimeStampResponse.validate(request.toBCObject());
		}
		// Only GRANTED is accepted, so GRANTED_WITH_MODS is also rejected here.
		if(theTimeStampResponse.getStatus()!=PKIStatus.GRANTED) {
			throw new TSPException("status is " + String.valueOf(theTimeStampResponse.getStatus()));
		}
	}
	
	public String getOriginOfTimestamp() {
		return this.originOfTimestamp;
	}
	
	void setOriginOfTimestamp(String originOfTimestamps) {
		this.originOfTimestamp=originOfTimestamps;
	}
}
