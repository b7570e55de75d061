/*
 * Stores a GUID from StringUtils.generateGUID in process variable guid, after recording it in the
 * audit trail.
 */
package daldalor.generateguid;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;
import com.oracle.bpel.client.BPELFault;
import com.norritec.d8.soa.test.util.StringUtils;

public class ExecLetBxExe0 extends BPELXExecLet {

  public void execute() throws BPELFault {
    String guid = "";
    
    guid = StringUtils.generateGUID();
    
    addAuditTrailEntry("GUID: " + guid);
    
    setVariableData("guid", guid);
  }
}
