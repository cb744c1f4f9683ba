package com.calvodex.standin;

import com.calvodex.server.websocket.NSEndPoint;
import com.calvodex.server.websocket.NSInitializer;
import com.calvodex.server.websocket.NSProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.websocket.server.WsSci;

/**
 * Stand-in for the central product that loads the notification server: serves NSEndPoint from
 * embedded Tomcat over TLS, joins it as the central and sends each typed line
 * "<clientID> <content>" to that client.
 */
public class Central {

    /** Lets this process's websocket clients trust the stand-in certificate of localhost. */
    public static void useTrustStore() {
        System.setProperty("javax.net.ssl.trustStore", new File("stubs/tls/truststore.jks").getAbsolutePath());
    }

    public static Tomcat startServer(int port) throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
        Connector connector = new Connector();
        connector.setPort(port);
        connector.setSecure(true);
        connector.setScheme("https");
        connector.setProperty("SSLEnabled", "true");
        SSLHostConfig sslHostConfig = new SSLHostConfig();
        SSLHostConfigCertificate certificate = new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(new File("stubs/tls/keystore.p12").getAbsolutePath());
        certificate.setCertificateKeystorePassword("changeit");
        sslHostConfig.addCertificate(certificate);
        connector.addSslHostConfig(sslHostConfig);
        tomcat.setConnector(connector);
        Context context = tomcat.addContext("", null);
        Tomcat.addServlet(context, "default", new DefaultServlet());
        context.addServletMappingDecoded("/", "default");
        context.addServletContainerInitializer(new WsSci(), Set.of(NSEndPoint.class));
        tomcat.start();
        return tomcat;
    }

    public static void main(String[] args) throws Exception {
        useTrustStore();
        startServer(NSInitializer.getInstance().getPort());
        NSInitializer.getInstance().initializeNotificationServer();
        System.out.println("Central ready: type <clientID> <content>");
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] parts = line.trim().split(" ", 2);
            if (parts.length == 2) {
                Properties message = new Properties();
                message.setProperty("clientID", parts[0]);
                message.setProperty("content", parts[1]);
                NSProvider.getInstance().sendMessage(message);
            }
        }
        System.exit(0);
    }
}
