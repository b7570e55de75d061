/*
 * Turns the certificate in process variable clientCertificate into one unbroken string by
 * stripping the PEM BEGIN and END markers and removing line breaks and spaces, then logs the
 * result to the audit trail and writes it back to the same variable.
 */
package daldalor.dataservice.senddataarrived;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;
import com.oracle.bpel.client.BPELFault;

public class ExecLetBxExe0 extends BPELXExecLet {

  public void execute() throws BPELFault {

	String clientCertificate = (String)getVariableData("clientCertificate");

	// A null or empty value is left as it is, and no audit entry is written.
	if (clientCertificate != null && clientCertificate.length() > 0) {

		// remove the header
		if (clientCertificate.startsWith("-----BEGIN CERTIFICATE-----")) {
			clientCertificate = clientCertificate.replace("-----BEGIN CERTIFICATE-----", "");	
		}
 
 		// remove the footer
		if (clientCertificate.endsWith("-----END CERTIFICATE-----")) {
			clientCertificate = clientCertificate.replace("-----END CERTIFICATE-----", "");	
		}	
	
		// remove new lines and spaces
		String localCertificate = clientCertificate.replaceAll("\\r|\\n", "").replaceAll(" ", "");
		
		
		addAuditTrailEntry("Client Cert: " + localCertificate);
		
		// assign local certificate back to the context variable
		setVariableData("clientCertificate", localCertificate);
				
	}
  }
}
