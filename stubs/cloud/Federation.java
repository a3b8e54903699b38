// Stand-in for the AWS cloud services, written for this project's tests and start command (see CloudServer):
// Cognito Identity (GetId, GetCredentialsForIdentity, GetOpenIdToken), Cognito Sync (ListRecords, UpdateRecords with sync
// counts per identity and dataset) and the Scorer device API behind the API Gateway clients
// (POST {stage}/scorer/devices/, DELETE {stage}/scorer/devices/{id}). Calls to Sync and the device API must be
// signed with an access key id that GetCredentialsForIdentity handed out; only that id is looked up, the
// signature itself is not checked.
package cloud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Federation {
    private static final long CREDENTIAL_SECONDS = 3600;
    private static final Pattern AKID = Pattern.compile("Credential=([A-Za-z0-9]+)/");
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private static final class Identity {
        String id;
        String poolId;
        String login; // issuer|sub of the linked user pool login, null while unauthenticated
    }

    private static final class Credential {
        Identity identity;
        long expires;
    }

    private static final class Record {
        String key;
        String value;
        long syncCount;
        double lastModified;
        String lastModifiedBy;
        double deviceLastModified;
    }

    private static final class Dataset {
        long syncCount;
        double created;
        double lastModified;
        String lastModifiedBy;
        final Map<String, Record> records = new LinkedHashMap<String, Record>();
    }

    private static final class Registration {
        String physicalId;
        String virtualId;
        String logicalId;
        String realm;
        String challengeCode;
        String certArn;
        String cognitoId;
        Identity owner;
    }

    static final class ApiAnswer {
        final int status;
        final Object body;

        ApiAnswer(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    private final UserPool userPool;
    private final Map<String, Identity> identities = new LinkedHashMap<String, Identity>();
    private final Map<String, Identity> byLogin = new LinkedHashMap<String, Identity>();
    private final Map<String, Credential> credentials = new LinkedHashMap<String, Credential>();
    private final Map<String, Dataset> datasets = new LinkedHashMap<String, Dataset>();
    private final Map<String, Registration> devices = new LinkedHashMap<String, Registration>();

    Federation(UserPool userPool) {
        this.userPool = userPool;
    }

    // ---- Cognito Identity ----

    synchronized Object identity(String op, Map<String, Object> r) {
        if (op.equals("GetId")) {
            String poolId = UserPool.str(r, "IdentityPoolId");
            // Only the colon in the pool id is checked, so any such id gets identities, and a
            // request without Logins always gets a new unauthenticated one; Cognito rejects a pool
            // id it does not have and refuses unauthenticated identities unless the pool allows
            // them.
            if (poolId == null || poolId.indexOf(':') <= 0) {
                throw new CloudServer.Fault("InvalidParameterException", "Invalid identity pool id " + poolId);
            }
            String login = login(r.get("Logins"));
            String key = poolId + "|" + login;
            Identity i = login == null ? null : byLogin.get(key);
            if (i == null) {
                i = new Identity();
                i.id = poolId.substring(0, poolId.indexOf(':')) + ":" + UUID.randomUUID();
                i.poolId = poolId;
                i.login = login;
                identities.put(i.id, i);
                if (login != null) {
                    byLogin.put(key, i);
                }
            }
            return Json.obj("IdentityId", i.id);
        }
        if (op.equals("GetCredentialsForIdentity")) {
            String id = UserPool.str(r, "IdentityId");
            Identity i = id == null ? null : identities.get(id);
            if (i == null) {
                throw new CloudServer.Fault("ResourceNotFoundException", "Identity '" + id + "' not found.");
            }
            String login = login(r.get("Logins"));
            if (i.login == null && login != null) {
                if (byLogin.containsKey(i.poolId + "|" + login)) {
                    throw new CloudServer.Fault("NotAuthorizedException", "Logins don't match. Please include at "
                            + "least one valid login for this identity or identity pool.");
                }
                i.login = login;
                byLogin.put(i.poolId + "|" + login, i);
            } else if (i.login != null && !i.login.equals(login)) {
                throw new CloudServer.Fault("NotAuthorizedException", "Access to Identity '" + id + "' is forbidden.");
            }
            String akid = "ASIA" + random(KEY_CHARS, 16);
            Credential c = new Credential();
            c.identity = i;
            c.expires = System.currentTimeMillis() / 1000 + CREDENTIAL_SECONDS;
            credentials.put(akid, c);
            return Json.obj("IdentityId", i.id, "Credentials", Json.obj(
                    "AccessKeyId", akid,
                    "SecretKey", random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40),
                    "SessionToken", random("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 200),
                    "Expiration", Long.valueOf(c.expires)));
        }
        if (op.equals("GetOpenIdToken")) {
            String id = UserPool.str(r, "IdentityId");
            Identity i = id == null ? null : identities.get(id);
            if (i == null) {
                throw new CloudServer.Fault("ResourceNotFoundException", "Identity '" + id + "' not found.");
            }
            // The token is a random string, not the signed OpenID Connect JWT that Cognito
            // returns, so no relying party can verify it.
            return Json.obj("IdentityId", i.id, "Token", random(KEY_CHARS, 64));
        }
        throw new CloudServer.Fault("UnknownOperationException", "The stand-in does not answer " + op);
    }

    /** issuer|sub of the one user pool login in a Logins map; null for none; a fault for a bad token. */
    @SuppressWarnings("unchecked")
    private String login(Object logins) {
        if (!(logins instanceof Map) || ((Map<String, Object>) logins).isEmpty()) {
            return null;
        }
        String found = null;
        for (Map.Entry<String, Object> e : ((Map<String, Object>) logins).entrySet()) {
            String provider = e.getKey();
            if (!provider.startsWith("cognito-idp.")) {
                throw new CloudServer.Fault("NotAuthorizedException", "Invalid login token. The stand-in only "
                        + "knows Cognito user pool logins, not " + provider);
            }
            Map<String, Object> claims = userPool.idTokenClaims(e.getValue() == null ? null : e.getValue().toString());
            if (claims == null) {
                throw new CloudServer.Fault("NotAuthorizedException",
                        "Invalid login token. Not a valid OpenId Connect identity token.");
            }
            Object exp = claims.get("exp");
            if (exp instanceof Number && ((Number) exp).longValue() < System.currentTimeMillis() / 1000) {
                throw new CloudServer.Fault("NotAuthorizedException", "Invalid login token. Token expired: "
                        + exp + " >= " + System.currentTimeMillis() / 1000);
            }
            String iss = String.valueOf(claims.get("iss"));
            if (!iss.equals("https://" + provider)) {
                throw new CloudServer.Fault("NotAuthorizedException",
                        "Invalid login token. Issuer doesn't match providerName");
            }
            found = provider + "|" + claims.get("sub");
        }
        return found;
    }

    private Credential signer(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher m = AKID.matcher(authorization);
        if (!m.find()) {
            return null;
        }
        Credential c = credentials.get(m.group(1));
        if (c == null || c.expires < System.currentTimeMillis() / 1000) {
            return null;
        }
        return c;
    }

    // ---- Cognito Sync ----

    synchronized Object sync(String method, String rawPath, Map<String, String> query, String authorization,
                             String body) {
        String[] seg = rawPath.substring(1).split("/");
        // identitypools/{pool}/identities/{id}/datasets/{name}[/records]
        if (seg.length < 6 || !seg[2].equals("identities") || !seg[4].equals("datasets")) {
            throw new CloudServer.Fault(404, "ResourceNotFoundException", "No such resource " + rawPath, null);
        }
        String poolId = CloudServer.decode(seg[1]);
        String identityId = CloudServer.decode(seg[3]);
        String name = CloudServer.decode(seg[5]);
        Credential c = signer(authorization);
        if (c == null) {
            throw new CloudServer.Fault("NotAuthorizedException", "The request is not signed with valid credentials");
        }
        if (!c.identity.id.equals(identityId) || !c.identity.poolId.equals(poolId)) {
            throw new CloudServer.Fault("NotAuthorizedException",
                    "Access to Identity '" + identityId + "' is forbidden.");
        }
        String key = identityId + "/" + name;
        Dataset d = datasets.get(key);
        if (seg.length == 7 && seg[6].equals("records") && method.equals("GET")) {
            long last = 0;
            try {
                last = Long.parseLong(query.containsKey("lastSyncCount") ? query.get("lastSyncCount") : "0");
            } catch (NumberFormatException e) {
                throw new CloudServer.Fault("InvalidParameterException", "Invalid lastSyncCount");
            }
            List<Object> records = new ArrayList<Object>();
            if (d != null) {
                for (Record rec : d.records.values()) {
                    if (rec.syncCount > last) {
                        records.add(json(rec));
                    }
                }
            }
            // DatasetDeletedAfterRequestedSyncCount is fixed to false and MergedDatasetNames to an
            // empty list, since nothing here deletes datasets or merges identities, both of which
            // Cognito Sync can report.
            return Json.obj("Records", records,
                    "Count", Long.valueOf(records.size()),
                    "DatasetSyncCount", Long.valueOf(d == null ? 0 : d.syncCount),
                    "LastModifiedBy", d == null ? null : d.lastModifiedBy,
                    "MergedDatasetNames", new ArrayList<Object>(),
                    "DatasetExists", Boolean.valueOf(d != null),
                    "DatasetDeletedAfterRequestedSyncCount", Boolean.FALSE,
                    "SyncSessionToken", UUID.randomUUID().toString());
        }
        // The SyncSessionToken handed out by ListRecords is never asked for or checked on this
        // path, whereas Cognito Sync requires UpdateRecords to carry the token from a ListRecords
        // call.
        if (seg.length == 6 && method.equals("POST")) {
            return updateRecords(key, identityId, d, Json.parseObject(body));
        }
        throw new CloudServer.Fault(404, "ResourceNotFoundException", "No such resource " + method + " " + rawPath,
                null);
    }

    @SuppressWarnings("unchecked")
    private Object updateRecords(String key, String identityId, Dataset d, Map<String, Object> r) {
        List<Object> patches = r.get("RecordPatches") instanceof List
                ? (List<Object>) r.get("RecordPatches") : new ArrayList<Object>();
        for (Object o : patches) {
            Map<String, Object> p = (Map<String, Object>) o;
            String k = UserPool.str(p, "Key");
            long given = p.get("SyncCount") instanceof Number ? ((Number) p.get("SyncCount")).longValue() : 0;
            Record rec = d == null || k == null ? null : d.records.get(k);
            long current = rec == null ? 0 : rec.syncCount;
            if (given != current) {
                throw new CloudServer.Fault("ResourceConflictException",
                        "Current SyncCount for: " + k + " is: " + current + " not: " + given);
            }
        }
        double now = System.currentTimeMillis() / 1000.0;
        if (d == null) {
            d = new Dataset();
            d.created = now;
            datasets.put(key, d);
        }
        long count = d.syncCount + 1;
        List<Object> out = new ArrayList<Object>();
        for (Object o : patches) {
            Map<String, Object> p = (Map<String, Object>) o;
            String k = UserPool.str(p, "Key");
            Record rec = d.records.get(k);
            if (rec == null) {
                rec = new Record();
                rec.key = k;
                d.records.put(k, rec);
            }
            rec.value = "remove".equalsIgnoreCase(UserPool.str(p, "Op")) ? null : UserPool.str(p, "Value");
            rec.syncCount = count;
            rec.lastModified = now;
            rec.lastModifiedBy = identityId;
            rec.deviceLastModified = p.get("DeviceLastModifiedDate") instanceof Number
                    ? ((Number) p.get("DeviceLastModifiedDate")).doubleValue() : now;
            out.add(json(rec));
        }
        if (!patches.isEmpty()) {
            d.syncCount = count;
            d.lastModified = now;
            d.lastModifiedBy = identityId;
        }
        return Json.obj("Records", out);
    }

    private static Map<String, Object> json(Record rec) {
        return Json.obj("Key", rec.key, "Value", rec.value, "SyncCount", Long.valueOf(rec.syncCount),
                "LastModifiedDate", Double.valueOf(rec.lastModified), "LastModifiedBy", rec.lastModifiedBy,
                "DeviceLastModifiedDate", Double.valueOf(rec.deviceLastModified));
    }

    // ---- Scorer device API (behind API Gateway) ----

    synchronized ApiAnswer deviceApi(String method, String rawPath, Map<String, String> query,
                                     String authorization, String body) {
        String[] seg = rawPath.substring(1).split("/", -1);
        // {stage}/scorer/devices[/][{id}]
        if (seg.length < 3 || seg[0].length() == 0 || !seg[1].equals("scorer") || !seg[2].equals("devices")
                || seg.length > 4) {
            return new ApiAnswer(404, Json.obj("message", "No such resource: " + method + " " + rawPath));
        }
        String id = seg.length == 4 ? CloudServer.decode(seg[3]) : "";
        Credential c = signer(authorization);
        if (c == null) {
            return new ApiAnswer(403, Json.obj("message", authorization != null
                    ? "The security token included in the request is invalid." : "Missing Authentication Token"));
        }
        Map<String, String> p = new LinkedHashMap<String, String>(query);
        if (body != null && body.trim().startsWith("{")) {
            for (Map.Entry<String, Object> e : Json.parseObject(body).entrySet()) {
                if (e.getValue() != null) {
                    p.put(e.getKey(), e.getValue().toString());
                }
            }
        }
        boolean collection = id.length() == 0;
        if (collection && method.equals("POST")) {
            return register(c.identity, seg[0], p);
        }
        if (!collection && method.equals("DELETE")) {
            Registration reg = find(id);
            if (reg == null) {
                return ng(404, 404, "Device " + id + " is not registered");
            }
            if (reg.owner != c.identity) {
                return ng(403, 403, "Device " + id + " is registered to another account");
            }
            devices.remove(reg.physicalId);
            return new ApiAnswer(200, answer(reg));
        }
        if (collection && (method.equals("GET") || method.equals("DELETE"))) {
            return ng(404, 404, "No device id given");
        }
        return new ApiAnswer(405, Json.obj("message", "Method " + method + " is not allowed on " + rawPath));
    }

    private ApiAnswer register(Identity owner, String stage, Map<String, String> p) {
        String physicalId = blankToNull(p.get("physicalId"));
        if (physicalId == null) {
            return ng(200, 4001, "physicalId is required");
        }
        Registration reg = devices.get(physicalId);
        if (reg != null && reg.owner != owner) {
            return ng(200, 4009, "Device " + physicalId + " is already registered to another account");
        }
        if (reg == null) {
            reg = new Registration();
            reg.physicalId = physicalId;
            reg.logicalId = random("0123456789abcdef", 16);
            reg.certArn = "arn:aws:iot:ap-northeast-1:YOUR_ACCOUNT_ID:cert/" + random("0123456789abcdef", 64);
            reg.owner = owner;
            devices.put(physicalId, reg);
        }
        String vid = blankToNull(p.get("virtualId"));
        reg.virtualId = vid != null ? vid : reg.virtualId != null ? reg.virtualId : "v" + random("0123456789abcdef", 12);
        reg.realm = blankToNull(p.get("realm")) != null ? p.get("realm") : stage;
        reg.challengeCode = p.get("challengeCode");
        reg.cognitoId = owner.id;
        return new ApiAnswer(200, answer(reg));
    }

    private Registration find(String id) {
        Registration reg = devices.get(id);
        if (reg != null) {
            return reg;
        }
        for (Registration r : devices.values()) {
            if (r.logicalId.equals(id)) {
                return r;
            }
        }
        return null;
    }

    private static Map<String, Object> answer(Registration reg) {
        return Json.obj("result", "ok", "code", Long.valueOf(0), "physicalId", reg.physicalId,
                "virtualId", reg.virtualId, "logicalId", reg.logicalId, "realm", reg.realm,
                "cert_arn", reg.certArn, "cognitoId", reg.cognitoId);
    }

    private static ApiAnswer ng(int status, int code, String message) {
        return new ApiAnswer(status, Json.obj("result", "ng", "code", Long.valueOf(code), "message", message));
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().length() == 0 ? null : s;
    }

    private static String random(String chars, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) {
            b.append(chars.charAt(CloudServer.RANDOM.nextInt(chars.length())));
        }
        return b.toString();
    }
}
