/*
 * Checks process variable StatusChangedURL with UrlUtils.isValidURL, records both the URL and the
 * outcome in the audit trail, and stores the boolean result in variable isValidURL.
 */
package daldalor.validatestatusupdateurl;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;
import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.UrlUtils;

public class ExecLetBxExe0 extends BPELXExecLet {

  public void execute() throws BPELFault {
  	String url = "";
  	
  	url = (String)getVariableData("StatusChangedURL");
  	
  	addAuditTrailEntry("Status Changed Service URL: " + url);
  	
  	boolean urlStatus = UrlUtils.isValidURL(url);
  	
  	addAuditTrailEntry("URL Status: " + urlStatus);
  	
  	setVariableData("isValidURL", urlStatus);
  }
}
