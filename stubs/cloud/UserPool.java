// Stand-in for the AWS cloud services, written for this project's tests and start command (see CloudServer):
// the Cognito user pool (JSON 1.1, X-Amz-Target AWSCognitoIdentityProviderService.*). Passwords are checked
// with the server side of the SRP exchange (USER_SRP_AUTH / PASSWORD_VERIFIER) that the AWS Android SDK's
// client side expects; the verifier is computed from the password at sign-up and password reset.
// Devices are tracked as in a pool that remembers devices on the user's prompt: a sign-in that sends no known
// DEVICE_KEY gets NewDeviceMetadata, ConfirmDevice stores that device for the user and asks for the prompt,
// UpdateDeviceStatus records remembered / not_remembered (logged as "DEVICE key of user U: status").
// App clients are configured with -Dcloud.userpools=CLIENT_ID:USER_POOL_ID[:CLIENT_SECRET],... because the
// SRP exchange mixes the pool name (the part of the pool id after '_') into the password hash and the SDK
// never sends the pool id.
package cloud;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class UserPool {
    private static final BigInteger N = new BigInteger(
            "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
            + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
            + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
            + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
            + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
            + "15728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7"
            + "ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200C"
            + "BBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
            16);
    private static final BigInteger G = BigInteger.valueOf(2);
    private static final BigInteger K = new BigInteger(1, sha256(N.toByteArray(), G.toByteArray()));
    private static final long TOKEN_SECONDS = 3600;
    private static final String NO_USER = "Username/client id combination not found.";
    private static final String BAD_CODE = "Invalid verification code provided, please try again.";

    static final class Client {
        String clientId;
        String poolId;
        String secret;
    }

    static final class User {
        String poolId;
        String username;
        String sub;
        BigInteger salt;
        BigInteger verifier;
        boolean confirmed;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        String signUpCode;
        String forgotCode;
        String emailCode;
        final Map<String, Device> devices = new LinkedHashMap<String, Device>();
    }

    /** A device key issued to a user; it is stored (has a name) once ConfirmDevice confirms it. */
    private static final class Device {
        String name;
        Object verifierConfig;
        String status;
    }

    private static final class Pending {
        User user;
        Client client;
        BigInteger a;
        BigInteger b;
        BigInteger bigB;
        long expires;
    }

    private static final class Issued {
        User user;
        Client client;
        long expires;
    }

    private final CloudServer cloud;
    private final byte[] jwtKey = new byte[32];
    private final Map<String, Client> clients = new LinkedHashMap<String, Client>();
    private final Map<String, Map<String, User>> users = new LinkedHashMap<String, Map<String, User>>();
    private final Map<String, Pending> pending = new LinkedHashMap<String, Pending>();
    private final Map<String, Issued> accessTokens = new LinkedHashMap<String, Issued>();
    private final Map<String, Issued> refreshTokens = new LinkedHashMap<String, Issued>();

    UserPool(CloudServer cloud, String config) {
        this.cloud = cloud;
        CloudServer.RANDOM.nextBytes(jwtKey);
        for (String entry : config.split(",")) {
            String[] p = entry.trim().split(":");
            if (p.length < 2 || p[0].length() == 0) {
                continue;
            }
            Client c = new Client();
            c.clientId = p[0];
            c.poolId = p[1];
            c.secret = p.length > 2 && p[2].length() > 0 ? p[2] : null;
            clients.put(c.clientId, c);
            CloudServer.log("user pool " + c.poolId + " app client " + c.clientId
                    + (c.secret != null ? " (with secret)" : ""));
        }
        if (clients.isEmpty()) {
            CloudServer.log("no app clients configured (-Dcloud.userpools): every user pool call will fail");
        }
    }

    synchronized Object handle(String op, Map<String, Object> r) {
        if (op.equals("SignUp")) {
            return signUp(r);
        } else if (op.equals("ConfirmSignUp")) {
            return confirmSignUp(r);
        } else if (op.equals("ResendConfirmationCode")) {
            return resendConfirmationCode(r);
        } else if (op.equals("InitiateAuth")) {
            return initiateAuth(r);
        } else if (op.equals("RespondToAuthChallenge")) {
            return respondToAuthChallenge(r);
        } else if (op.equals("GetUser")) {
            User u = byAccessToken(r);
            return Json.obj("Username", u.username, "UserAttributes", attributeList(u));
        } else if (op.equals("UpdateUserAttributes")) {
            return updateUserAttributes(r);
        } else if (op.equals("GetUserAttributeVerificationCode")) {
            User u = byAccessToken(r);
            String name = str(r, "AttributeName");
            // Only the email attribute is accepted here and in VerifyUserAttribute; Cognito also
            // sends and checks verification codes for phone_number.
            if (!"email".equals(name) || u.attributes.get("email") == null) {
                throw new CloudServer.Fault("InvalidParameterException", "Invalid attribute name: " + name);
            }
            u.emailCode = CloudServer.newCode();
            cloud.mail(u.attributes.get("email"), u.username, u.emailCode, "e-mail address verification");
            return Json.obj("CodeDeliveryDetails", delivery(u));
        } else if (op.equals("VerifyUserAttribute")) {
            User u = byAccessToken(r);
            String name = str(r, "AttributeName");
            if (!"email".equals(name) || u.emailCode == null || !u.emailCode.equals(str(r, "Code"))) {
                throw new CloudServer.Fault("CodeMismatchException", BAD_CODE);
            }
            u.emailCode = null;
            u.attributes.put("email_verified", "true");
            return Json.obj();
        } else if (op.equals("ForgotPassword")) {
            return forgotPassword(r);
        } else if (op.equals("ConfirmForgotPassword")) {
            return confirmForgotPassword(r);
        } else if (op.equals("ConfirmDevice")) {
            Device d = device(byAccessToken(r), str(r, "DeviceKey"), false);
            d.name = str(r, "DeviceName");
            d.verifierConfig = r.get("DeviceSecretVerifierConfig");
            return Json.obj("UserConfirmationNecessary", Boolean.valueOf(d.status == null));
        } else if (op.equals("UpdateDeviceStatus")) {
            User u = byAccessToken(r);
            String key = str(r, "DeviceKey");
            Device d = device(u, key, true);
            d.status = str(r, "DeviceRememberedStatus");
            CloudServer.log("DEVICE " + key + " of user " + u.username + ": " + d.status);
            return Json.obj();
        }
        // Every operation not listed above, GlobalSignOut, ChangePassword and ForgotDevice among
        // them, fails with this fault, though Cognito answers them.
        throw new CloudServer.Fault("UnknownOperationException", "The stand-in does not answer " + op);
    }

    // ---- sign-up ----

    private Object signUp(Map<String, Object> r) {
        Client c = client(r);
        String username = str(r, "Username");
        if (username == null || username.length() == 0) {
            throw new CloudServer.Fault("InvalidParameterException", "1 validation error detected: Value at "
                    + "'username' failed to satisfy constraint: Member must have length greater than or equal to 1");
        }
        checkSecretHash(c, username, str(r, "SecretHash"));
        String password = policy(str(r, "Password"));
        if (pool(c).containsKey(username)) {
            throw new CloudServer.Fault("UsernameExistsException", "User already exists");
        }
        // Email is required and format-checked for every pool here, whereas Cognito requires it
        // only when the pool's schema marks it required.
        Map<String, String> attrs = attributes(r.get("UserAttributes"));
        String email = attrs.get("email");
        if (email == null || email.length() == 0) {
            throw new CloudServer.Fault("InvalidParameterException",
                    "Attributes did not conform to the schema: email: The attribute is required");
        }
        checkEmail(email);
        User u = new User();
        u.poolId = c.poolId;
        u.username = username;
        u.sub = UUID.randomUUID().toString();
        u.attributes.put("sub", u.sub);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (!e.getKey().equals("sub")) {
                u.attributes.put(e.getKey(), e.getValue());
            }
        }
        u.attributes.put("email_verified", "false");
        setPassword(u, password);
        pool(c).put(username, u);
        u.signUpCode = CloudServer.newCode();
        cloud.mail(email, username, u.signUpCode, "sign-up confirmation");
        return Json.obj("UserConfirmed", Boolean.FALSE, "CodeDeliveryDetails", delivery(u), "UserSub", u.sub);
    }

    private Object confirmSignUp(Map<String, Object> r) {
        Client c = client(r);
        User u = user(c, str(r, "Username"), NO_USER);
        checkSecretHash(c, u.username, str(r, "SecretHash"));
        if (u.confirmed) {
            throw new CloudServer.Fault("NotAuthorizedException",
                    "User cannot be confirmed. Current status is CONFIRMED");
        }
        if (u.signUpCode == null || !u.signUpCode.equals(str(r, "ConfirmationCode"))) {
            throw new CloudServer.Fault("CodeMismatchException", BAD_CODE);
        }
        u.signUpCode = null;
        u.confirmed = true;
        u.attributes.put("email_verified", "true");
        return Json.obj();
    }

    private Object resendConfirmationCode(Map<String, Object> r) {
        Client c = client(r);
        User u = user(c, str(r, "Username"), NO_USER);
        checkSecretHash(c, u.username, str(r, "SecretHash"));
        if (u.confirmed) {
            throw new CloudServer.Fault("InvalidParameterException", "User is already confirmed.");
        }
        u.signUpCode = CloudServer.newCode();
        cloud.mail(u.attributes.get("email"), u.username, u.signUpCode, "sign-up confirmation");
        return Json.obj("CodeDeliveryDetails", delivery(u));
    }

    // ---- sign-in ----

    @SuppressWarnings("unchecked")
    private Object initiateAuth(Map<String, Object> r) {
        Client c = client(r);
        String flow = str(r, "AuthFlow");
        Map<String, Object> p = r.get("AuthParameters") instanceof Map
                ? (Map<String, Object>) r.get("AuthParameters") : new LinkedHashMap<String, Object>();
        if ("REFRESH_TOKEN_AUTH".equals(flow)) {
            Issued t = refreshTokens.get(str(p, "REFRESH_TOKEN"));
            // SECRET_HASH is not checked on this refresh path, whereas Cognito requires it for an
            // app client that has a secret, and the user's confirmed state is not looked at again.
            if (t == null || t.client != c || t.expires < now()) {
                throw new CloudServer.Fault("NotAuthorizedException", "Invalid Refresh Token");
            }
            return Json.obj("ChallengeParameters", Json.obj(), "AuthenticationResult", tokens(t.user, c, false));
        }
        if (!"USER_SRP_AUTH".equals(flow)) {
            throw new CloudServer.Fault("InvalidParameterException", "Unsupported auth flow " + flow);
        }
        User u = user(c, str(p, "USERNAME"), "User does not exist.");
        checkSecretHash(c, u.username, str(p, "SECRET_HASH"));
        String srpA = str(p, "SRP_A");
        if (srpA == null) {
            throw new CloudServer.Fault("InvalidParameterException", "Missing required parameter SRP_A");
        }
        Pending s = new Pending();
        s.user = u;
        s.client = c;
        s.a = new BigInteger(srpA, 16);
        if (s.a.mod(N).signum() == 0) {
            throw new CloudServer.Fault("InvalidParameterException", "SRP_A cannot be zero");
        }
        do {
            s.b = new BigInteger(1024, CloudServer.RANDOM).mod(N);
            s.bigB = K.multiply(u.verifier).add(G.modPow(s.b, N)).mod(N);
        } while (s.bigB.signum() == 0);
        s.expires = now() + 300;
        byte[] block = new byte[64];
        CloudServer.RANDOM.nextBytes(block);
        String secretBlock = Base64.getEncoder().encodeToString(block);
        pending.put(secretBlock, s);
        return Json.obj("ChallengeName", "PASSWORD_VERIFIER", "ChallengeParameters", Json.obj(
                "SALT", u.salt.toString(16),
                "SRP_B", s.bigB.toString(16),
                "SECRET_BLOCK", secretBlock,
                "USERNAME", u.username,
                "USER_ID_FOR_SRP", u.username));
    }

    @SuppressWarnings("unchecked")
    private Object respondToAuthChallenge(Map<String, Object> r) {
        Client c = client(r);
        String name = str(r, "ChallengeName");
        Map<String, Object> p = r.get("ChallengeResponses") instanceof Map
                ? (Map<String, Object>) r.get("ChallengeResponses") : new LinkedHashMap<String, Object>();
        if (!"PASSWORD_VERIFIER".equals(name)) {
            throw new CloudServer.Fault("InvalidParameterException", "Unsupported challenge " + name);
        }
        String secretBlock = str(p, "PASSWORD_CLAIM_SECRET_BLOCK");
        Pending s = secretBlock == null ? null : pending.remove(secretBlock);
        expirePending();
        if (s == null || s.client != c || s.expires < now()) {
            throw new CloudServer.Fault("NotAuthorizedException", "Invalid session for the user.");
        }
        User u = s.user;
        checkSecretHash(c, u.username, str(p, "SECRET_HASH"));
        String timestamp = str(p, "TIMESTAMP");
        String signature = str(p, "PASSWORD_CLAIM_SIGNATURE");
        boolean ok = false;
        if (timestamp != null && signature != null && u.verifier != null) {
            BigInteger uu = new BigInteger(1, sha256(s.a.toByteArray(), s.bigB.toByteArray()));
            if (uu.signum() != 0) {
                BigInteger shared = s.a.multiply(u.verifier.modPow(uu, N)).mod(N).modPow(s.b, N);
                byte[] key = hkdf(shared.toByteArray(), uu.toByteArray(), "Caldera Derived Key", 16);
                byte[] expected = hmac(key,
                        poolName(u.poolId).getBytes(StandardCharsets.UTF_8),
                        u.username.getBytes(StandardCharsets.UTF_8),
                        Base64.getDecoder().decode(secretBlock),
                        timestamp.getBytes(StandardCharsets.UTF_8));
                try {
                    ok = MessageDigest.isEqual(expected, Base64.getMimeDecoder().decode(signature));
                } catch (IllegalArgumentException e) {
                    ok = false;
                }
            }
        }
        if (!ok) {
            throw new CloudServer.Fault("NotAuthorizedException", "Incorrect username or password.");
        }
        return signedIn(u, c, str(p, "DEVICE_KEY"));
    }

    private Object signedIn(User u, Client c, String deviceKey) {
        if (!u.confirmed) {
            throw new CloudServer.Fault("UserNotConfirmedException", "User is not confirmed.");
        }
        Map<String, Object> result = tokens(u, c, true);
        Device known = deviceKey == null ? null : u.devices.get(deviceKey);
        if (known == null || known.name == null) {
            String key = region(u.poolId) + "_" + UUID.randomUUID();
            u.devices.put(key, new Device());
            result.put("NewDeviceMetadata", Json.obj("DeviceKey", key,
                    "DeviceGroupKey", "-" + UUID.randomUUID().toString().substring(0, 9)));
        }
        return Json.obj("ChallengeParameters", Json.obj(), "AuthenticationResult", result);
    }

    /** The user's device with the key: one issued to the user, or also confirmed; an error when it is not. */
    private static Device device(User u, String key, boolean confirmed) {
        Device d = key == null ? null : u.devices.get(key);
        if (d == null || confirmed && d.name == null) {
            throw new CloudServer.Fault("ResourceNotFoundException", "Device does not exist.");
        }
        return d;
    }

    private Map<String, Object> tokens(User u, Client c, boolean withRefresh) {
        long now = now();
        long exp = now + TOKEN_SECONDS;
        String iss = "https://cognito-idp." + region(u.poolId) + ".amazonaws.com/" + u.poolId;
        String event = UUID.randomUUID().toString();
        Map<String, Object> id = Json.obj(
                "sub", u.sub,
                "aud", c.clientId,
                "email_verified", Boolean.valueOf("true".equals(u.attributes.get("email_verified"))),
                "event_id", event,
                "token_use", "id",
                "auth_time", Long.valueOf(now),
                "iss", iss,
                "cognito:username", u.username,
                "exp", Long.valueOf(exp),
                "iat", Long.valueOf(now),
                "email", u.attributes.get("email"));
        Map<String, Object> access = Json.obj(
                "sub", u.sub,
                "event_id", event,
                "token_use", "access",
                "scope", "aws.cognito.signin.user.admin",
                "auth_time", Long.valueOf(now),
                "iss", iss,
                "exp", Long.valueOf(exp),
                "iat", Long.valueOf(now),
                "jti", UUID.randomUUID().toString(),
                "client_id", c.clientId,
                "username", u.username);
        String accessToken = jwt(access);
        accessTokens.put(accessToken, issued(u, c, exp));
        Map<String, Object> result = Json.obj(
                "AccessToken", accessToken,
                "ExpiresIn", Long.valueOf(TOKEN_SECONDS),
                "TokenType", "Bearer",
                "IdToken", jwt(id));
        if (withRefresh) {
            String refreshToken = jwt(Json.obj("token_use", "refresh", "jti", UUID.randomUUID().toString(),
                    "iat", Long.valueOf(now)));
            refreshTokens.put(refreshToken, issued(u, c, now + 30L * 24 * 3600));
            result.put("RefreshToken", refreshToken);
        }
        return result;
    }

    // ---- attributes and passwords of a signed-in user ----

    private Object updateUserAttributes(Map<String, Object> r) {
        User u = byAccessToken(r);
        Map<String, String> attrs = attributes(r.get("UserAttributes"));
        List<Object> deliveries = new ArrayList<Object>();
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            if (name.equals("sub")) {
                throw new CloudServer.Fault("InvalidParameterException", "Cannot modify an already provided sub");
            }
            if (name.equals("email")) {
                checkEmail(value);
                if (!value.equals(u.attributes.get("email")) || !"true".equals(u.attributes.get("email_verified"))) {
                    u.attributes.put("email", value);
                    u.attributes.put("email_verified", "false");
                    u.emailCode = CloudServer.newCode();
                    cloud.mail(value, u.username, u.emailCode, "e-mail address verification");
                    deliveries.add(delivery(u));
                }
            } else {
                // Any attribute name is stored as given, unlike Cognito, which rejects names
                // outside the pool's schema, custom ones without the custom: prefix and attributes
                // the app client may not write.
                u.attributes.put(name, value);
            }
        }
        return Json.obj("CodeDeliveryDetailsList", deliveries);
    }

    private Object forgotPassword(Map<String, Object> r) {
        Client c = client(r);
        User u = user(c, str(r, "Username"), NO_USER);
        checkSecretHash(c, u.username, str(r, "SecretHash"));
        if (!"true".equals(u.attributes.get("email_verified"))) {
            throw new CloudServer.Fault("InvalidParameterException",
                    "Cannot reset password for the user as there is no registered/verified email or phone_number");
        }
        u.forgotCode = CloudServer.newCode();
        cloud.mail(u.attributes.get("email"), u.username, u.forgotCode, "password reset");
        return Json.obj("CodeDeliveryDetails", delivery(u));
    }

    private Object confirmForgotPassword(Map<String, Object> r) {
        Client c = client(r);
        User u = user(c, str(r, "Username"), NO_USER);
        checkSecretHash(c, u.username, str(r, "SecretHash"));
        String password = policy(str(r, "Password"));
        if (u.forgotCode == null || !u.forgotCode.equals(str(r, "ConfirmationCode"))) {
            throw new CloudServer.Fault("CodeMismatchException", BAD_CODE);
        }
        u.forgotCode = null;
        setPassword(u, password);
        return Json.obj();
    }

    private static String policy(String password) {
        // Only a length of at least 8 is enforced; the default Cognito policy also requires upper
        // and lower case letters, numbers and symbols.
        if (password == null || password.length() < 8) {
            throw new CloudServer.Fault("InvalidPasswordException",
                    "Password did not conform with policy: Password not long enough");
        }
        return password;
    }

    private static void checkEmail(String email) {
        int at = email == null ? -1 : email.indexOf('@');
        if (at <= 0 || at == email.length() - 1 || email.indexOf(' ') >= 0) {
            throw new CloudServer.Fault("InvalidParameterException", "Invalid email address format.");
        }
    }

    /** Salt and verifier v = g^x, x = H(salt | H(poolName | username | ":" | password)), as the SDK's client. */
    private static void setPassword(User u, String password) {
        byte[] s = new byte[16];
        CloudServer.RANDOM.nextBytes(s);
        u.salt = new BigInteger(1, s);
        u.verifier = G.modPow(x(u, u.salt, password), N);
    }

    private static BigInteger x(User u, BigInteger salt, String password) {
        byte[] inner = sha256((poolName(u.poolId) + u.username + ":" + password).getBytes(StandardCharsets.UTF_8));
        return new BigInteger(1, sha256(salt.toByteArray(), inner));
    }

    // ---- tokens used by the identity service ----

    /** The claims of an id token this pool issued and that has not expired; null when it is not one. */
    synchronized Map<String, Object> idTokenClaims(String token) {
        Map<String, Object> claims = verifiedClaims(token);
        if (claims == null || !"id".equals(claims.get("token_use"))) {
            return null;
        }
        return claims;
    }

    private Map<String, Object> verifiedClaims(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        byte[] sig = hmac(jwtKey, (parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
        try {
            if (!MessageDigest.isEqual(sig, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            return Json.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Every token, refresh tokens included, is an HS256 JWT under the server's random jwtKey with
     * a fixed kid, unlike Cognito, which signs id and access tokens with RS256 keys published for
     * the pool, so only verifiedClaims can check these, and none verify after a restart because
     * jwtKey is drawn anew in the constructor.
     */
    private String jwt(Map<String, Object> payload) {
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String head = enc.encodeToString(Json.write(Json.obj("kid", "cloud-stand-in", "alg", "HS256"))
                .getBytes(StandardCharsets.UTF_8));
        String body = enc.encodeToString(Json.write(payload).getBytes(StandardCharsets.UTF_8));
        String sig = enc.encodeToString(hmac(jwtKey, (head + "." + body).getBytes(StandardCharsets.UTF_8)));
        return head + "." + body + "." + sig;
    }

    private User byAccessToken(Map<String, Object> r) {
        Issued t = accessTokens.get(str(r, "AccessToken"));
        if (t == null) {
            throw new CloudServer.Fault("NotAuthorizedException", "Invalid Access Token");
        }
        if (t.expires < now()) {
            throw new CloudServer.Fault("NotAuthorizedException", "Access Token has expired");
        }
        return t.user;
    }

    private static Issued issued(User u, Client c, long expires) {
        Issued t = new Issued();
        t.user = u;
        t.client = c;
        t.expires = expires;
        return t;
    }

    private void expirePending() {
        long now = now();
        for (Iterator<Pending> it = pending.values().iterator(); it.hasNext();) {
            if (it.next().expires < now) {
                it.remove();
            }
        }
    }

    // ---- helpers ----

    private Client client(Map<String, Object> r) {
        String id = str(r, "ClientId");
        Client c = id == null ? null : clients.get(id);
        if (c == null) {
            throw new CloudServer.Fault("ResourceNotFoundException", "User pool client " + id + " does not exist.");
        }
        return c;
    }

    private Map<String, User> pool(Client c) {
        Map<String, User> m = users.get(c.poolId);
        if (m == null) {
            m = new LinkedHashMap<String, User>();
            users.put(c.poolId, m);
        }
        return m;
    }

    private User user(Client c, String username, String notFound) {
        User u = username == null ? null : pool(c).get(username);
        if (u == null) {
            throw new CloudServer.Fault("UserNotFoundException", notFound);
        }
        return u;
    }

    private static void checkSecretHash(Client c, String username, String given) {
        if (c.secret == null) {
            return;
        }
        String expected = Base64.getEncoder().encodeToString(hmac(c.secret.getBytes(StandardCharsets.UTF_8),
                (username + c.clientId).getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(given)) {
            throw new CloudServer.Fault("NotAuthorizedException",
                    "Unable to verify secret hash for client " + c.clientId);
        }
    }

    private static Map<String, Object> delivery(User u) {
        return Json.obj("Destination", mask(u.attributes.get("email")), "DeliveryMedium", "EMAIL",
                "AttributeName", "email");
    }

    private static String mask(String email) {
        if (email == null) {
            return null;
        }
        int at = email.indexOf('@');
        int dot = email.lastIndexOf('.');
        if (at <= 0 || dot < at) {
            return email.charAt(0) + "***";
        }
        return email.charAt(0) + "***@" + email.charAt(at + 1) + "***" + email.substring(dot);
    }

    private static List<Object> attributeList(User u) {
        List<Object> l = new ArrayList<Object>();
        for (Map.Entry<String, String> e : u.attributes.entrySet()) {
            l.add(Json.obj("Name", e.getKey(), "Value", e.getValue()));
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> attributes(Object list) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (list instanceof List) {
            for (Object o : (List<Object>) list) {
                if (o instanceof Map) {
                    Object name = ((Map<String, Object>) o).get("Name");
                    Object value = ((Map<String, Object>) o).get("Value");
                    if (name != null) {
                        m.put(name.toString(), value == null ? "" : value.toString());
                    }
                }
            }
        }
        return m;
    }

    static String str(Map<String, Object> m, String key) {
        Object v = m.get(key);
        return v == null ? null : v.toString();
    }

    private static String poolName(String poolId) {
        return poolId.contains("_") ? poolId.split("_", 2)[1] : poolId;
    }

    static String region(String poolId) {
        int u = poolId.indexOf('_');
        String prefix = u < 0 ? "" : poolId.substring(0, u);
        // Cognito pool ids always begin with their region; a configured id whose prefix does not
        // look like one, or that has no underscore, gets ap-northeast-1 here, which then shows up
        // in issuers and device keys.
        return prefix.matches("[a-z]{2}(-[a-z]+)+-\\d") ? prefix : "ap-northeast-1";
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts) {
                mac.update(p);
            }
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 5869 HKDF with HmacSHA256 (extract with the salt, then expand), as the SDK's Hkdf. */
    private static byte[] hkdf(byte[] ikm, byte[] salt, String info, int length) {
        byte[] prk = hmac(salt.length == 0 ? new byte[32] : salt, ikm);
        byte[] okm = new byte[length];
        byte[] t = new byte[0];
        int done = 0;
        for (int i = 1; done < length; i++) {
            t = hmac(prk, t, info.getBytes(StandardCharsets.UTF_8), new byte[] {(byte) i});
            int n = Math.min(t.length, length - done);
            System.arraycopy(t, 0, okm, done, n);
            done += n;
        }
        return okm;
    }
}
