/*
 * Runner for the stand-in of the Oracle SOA Suite BPEL engine: it plays the engine's
 * part from the command line, and no more.
 *
 *   STEP [NAME=VALUE]... [STEP [NAME=VALUE]...]...
 *
 * Each STEP is one process instance: a method of EmbeddingDropZone (executeGetMeter,
 * checkDates, ...) or an ExecLet class (daldalor.generateguid.ExecLetBxExe0), whose
 * execute() runs. The NAME=VALUE pairs after it set that instance's variables: a VALUE
 * starting with '<' is XML, '@path' reads a file, anything else is a string; instanceID
 * is the instance's number. After each step every variable of the instance is printed.
 * All steps run in one JVM, so the meter index and the audit trail carry from step to step.
 */
package runner;

import com.collaxa.cube.engine.ext.bpel.v1.nodes.BPELXExecLet;
import com.norritec.d8.soa.test.EmbeddingDropZone;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class Runner {

    public static void main(String[] args) throws Exception {
        if (args.length == 0)
            System.out.println("usage: STEP [NAME=VALUE]... [STEP [NAME=VALUE]...]...");
        int instance = 0;
        int i = 0;
        while (i < args.length) {
            String step = args[i++];
            BPELXExecLet process = step.contains(".")
                    ? (BPELXExecLet) Class.forName(step).getDeclaredConstructor().newInstance()
                    : new EmbeddingDropZone();
            Method method = step.contains(".") ? BPELXExecLet.class.getMethod("execute")
                    : EmbeddingDropZone.class.getMethod(step);
            System.out.println("== instance " + ++instance + ": " + step);
            process.setVariableData("instanceID", Integer.toString(instance));
            for (; i < args.length && args[i].contains("="); i++) {
                String name = args[i].substring(0, args[i].indexOf('='));
                String value = args[i].substring(args[i].indexOf('=') + 1);
                if (value.startsWith("@"))
                    value = new String(Files.readAllBytes(Paths.get(value.substring(1))), StandardCharsets.UTF_8);
                process.setVariableData(name, value.startsWith("<") ? parse(value) : value);
            }
            try {
                method.invoke(process);
            } catch (InvocationTargetException e) {
                Throwable fault = e.getCause();
                System.out.println("FAULT " + fault + (fault.getCause() == null ? "" : "\n  caused by " + fault.getCause()));
            }
            for (Map.Entry<String, Object> variable : process.getVariables().entrySet()) {
                System.out.print("  " + variable.getKey() + " = ");
                BPELXExecLet.print(variable.getValue());
            }
        }
    }

    private static Object parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }
}
