// A plain stand-in for the studio, the Mac side that drives this camera app: it is outside this
// project. One file, JDK 17 and no dependency, listening on 127.0.0.1 only:
//
//   java stubs/Studio.java [port]        (port 8765 by default)
//
// It speaks the protocol the app's code uses (README) and takes the operator's commands on its
// standard input: add, flux on, flux off, take REF, end, upload REF [FROM], delete REF, forget, quit.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Studio {
    record Telephone(String id, String nom, String cle) {}

    static final Map<String, Telephone> connus = new HashMap<>();
    static Telephone enAttente;
    static boolean flux;
    static String prise;
    static final Map<String, Long> aEnvoyer = new LinkedHashMap<>();
    static final List<String> aJeter = new ArrayList<>();
    static final Path dossier = Path.of("copies-studio");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer serveur = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serveur.createContext("/camera/relier", e -> repondre(e, 200, relier(lire(e))));
        serveur.createContext("/camera/etat", e -> { if (autorise(e)) repondre(e, 200, etat(lire(e))); });
        serveur.createContext("/camera/heure", e -> {
            double t2 = System.nanoTime() / 1e6;
            lire(e);
            if (autorise(e)) repondre(e, 200, "{\"t2\": " + t2 + ", \"t3\": " + System.nanoTime() / 1e6 + "}");
        });
        serveur.createContext("/camera/flux", e -> { if (autorise(e)) flux(e); });
        serveur.createContext("/camera/copie", e -> { if (autorise(e)) copie(e); });
        serveur.setExecutor(Executors.newCachedThreadPool());
        serveur.start();
        System.out.println("Studio on 127.0.0.1:" + port + ". Commands: add, flux on, flux off, take REF, end, "
            + "upload REF [FROM], delete REF, forget, quit");

        Scanner entree = new Scanner(System.in);
        while (entree.hasNextLine()) {
            String[] mots = entree.nextLine().trim().split("\\s+");
            String arg = mots.length > 1 ? mots[1] : null;
            synchronized (Studio.class) {
                switch (mots[0]) {
                    case "add" -> {
                        if (enAttente == null) System.out.println("no phone is waiting");
                        else connus.put(enAttente.id(), enAttente);
                        enAttente = null;
                    }
                    case "flux" -> flux = "on".equals(arg);
                    case "take" -> prise = arg;
                    case "end" -> prise = null;
                    case "upload" -> aEnvoyer.put(arg, mots.length > 2 ? Long.parseLong(mots[2]) : 0L);
                    case "delete" -> aJeter.add(arg);
                    case "forget" -> connus.replaceAll((id, t) -> new Telephone(id, t.nom(), null));
                    case "quit" -> {
                        serveur.stop(0);
                        System.exit(0);
                    }
                    default -> System.out.println("?");
                }
            }
        }
    }

    static synchronized String relier(String corps) {
        Telephone t = new Telephone(champ(corps, "id"), champ(corps, "nom"), champ(corps, "cle"));
        Telephone connu = connus.get(t.id());
        String etat;
        if (connu != null) {
            connus.put(t.id(), t);
            etat = "relie";
        } else if (connus.values().stream().anyMatch(c -> c.nom().equals(t.nom()))) {
            etat = "refuse";
        } else {
            if (enAttente == null || !enAttente.id().equals(t.id())) System.out.println("phone waiting: " + t.nom() + " (type add)");
            enAttente = t;
            etat = "attente";
        }
        return "{\"etat\": \"" + etat + "\", \"studio\": {\"nom\": \"Studio\"}}";
    }

    static synchronized String etat(String corps) {
        System.out.println("arret".equals(champ(corps, "camera")) ? "phone: camera off" : "phone: streaming "
            + champ(corps, "taille") + ", " + champ(corps, "debitKbit") + " kbit/s, lag " + champ(corps, "attenteMs")
            + " ms, skipped " + champ(corps, "sautes") + ", clock offset " + champ(corps, "ecartMs") + " ms");
        StringBuilder envoyer = new StringBuilder();
        aEnvoyer.forEach((ref, depuis) ->
            envoyer.append(envoyer.length() > 0 ? ", " : "").append("{\"ref\": \"").append(ref).append("\", \"depuis\": ").append(depuis).append("}"));
        StringBuilder jeter = new StringBuilder();
        aJeter.forEach(ref -> jeter.append(jeter.length() > 0 ? ", " : "").append('"').append(ref).append('"'));
        aJeter.clear();
        return "{\"flux\": " + flux + ", \"prise\": " + (prise == null ? "null" : "\"" + prise + "\"")
            + ", \"envoyer\": [" + envoyer + "], \"jeter\": [" + jeter + "]}";
    }

    /** Reads the packets of the stream as they come: an 18-byte header, then the data. */
    static void flux(HttpExchange e) throws IOException {
        System.out.println("stream connected: " + e.getRequestURI());
        long[] paquets = new long[2], octets = new long[2];
        long cles = 0, configs = 0, numero = -1, imprime = System.currentTimeMillis();
        try (DataInputStream in = new DataInputStream(e.getRequestBody())) {
            while (true) {
                int piste = in.readUnsignedByte(), drapeaux = in.readUnsignedByte();
                in.readLong();
                numero = in.readInt();
                int taille = in.readInt();
                in.readFully(new byte[taille]);
                paquets[piste & 1]++;
                octets[piste & 1] += 18 + taille;
                if ((drapeaux & 1) != 0) cles++;
                if ((drapeaux & 2) != 0) configs++;
                if (System.currentTimeMillis() - imprime >= 1000) {
                    imprime = System.currentTimeMillis();
                    System.out.printf("stream: video %d packets %d bytes, sound %d packets %d bytes, %d key frames, %d configs, last number %d%n",
                        paquets[0], octets[0], paquets[1], octets[1], cles, configs, numero);
                }
            }
        } catch (IOException fin) {
            System.out.println("stream closed after " + (paquets[0] + paquets[1]) + " packets, last number " + numero);
        }
        e.close();
    }

    static void copie(HttpExchange e) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String p : e.getRequestURI().getRawQuery().split("&")) q.put(p.substring(0, p.indexOf('=')), p.substring(p.indexOf('=') + 1));
        String ref = q.get("ref");
        long depuis = Long.parseLong(q.get("depuis")), recu = 0;
        synchronized (Studio.class) {
            aEnvoyer.remove(ref);
        }
        Path fichier = dossier.resolve("prise-" + ref + ".mp4");
        Files.createDirectories(dossier);
        try (RandomAccessFile f = new RandomAccessFile(fichier.toFile(), "rw");
             InputStream in = e.getRequestBody()) {
            f.seek(depuis);
            byte[] tampon = new byte[64 * 1024];
            for (int n; (n = in.read(tampon)) > 0; recu += n) f.write(tampon, 0, n);
        }
        System.out.println("copy " + ref + ": " + recu + " bytes from byte " + depuis + ", now " + (depuis + recu)
            + " of " + q.get("total") + " (start " + q.get("debutUs") + " us) in " + fichier);
        repondre(e, 200, "{}");
    }

    /** Keyed calls carry the key of a known phone, else they get 401. */
    static boolean autorise(HttpExchange e) throws IOException {
        String entete = e.getRequestHeaders().getFirst("Authorization");
        boolean ok;
        synchronized (Studio.class) {
            ok = entete != null && connus.values().stream().anyMatch(t -> entete.equals("Bearer " + t.cle()));
        }
        if (!ok) {
            lire(e);
            repondre(e, 401, "{}");
        }
        return ok;
    }

    static String lire(HttpExchange e) throws IOException {
        return new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void repondre(HttpExchange e, int code, String corps) throws IOException {
        byte[] octets = corps.getBytes(StandardCharsets.UTF_8);
        e.sendResponseHeaders(code, octets.length);
        e.getResponseBody().write(octets);
        e.close();
    }

    /** The value of one field of a flat JSON object: enough for what the phone sends. */
    static String champ(String json, String nom) {
        Matcher m = Pattern.compile("\"" + nom + "\"\\s*:\\s*(\"([^\"]*)\"|[^,}]*)").matcher(json);
        return !m.find() ? "" : m.group(2) != null ? m.group(2) : m.group(1).trim();
    }
}
