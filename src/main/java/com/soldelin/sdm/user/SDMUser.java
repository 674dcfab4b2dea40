/*
 * Holds a user account and fills it from either of two JSON shapes: a public profile, chosen when
 * "publicname" is present, or a real profile, chosen when "realname" is present. The static
 * methods each wrap one server request in an SDMFunction. The request only runs when compute is
 * called, and the JSON reply is turned into a Response code and object. Password and verification
 * code are transient, so Java serialization skips them. The token accessors are synchronized.
 */
package com.soldelin.sdm.user;

import com.soldelin.sdm.R;
import com.soldelin.sdm.login.SignUpForm;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMFunction;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONObject;

/**
 * User account and entity class
 */
public class SDMUser extends SDMEntity
{
	private String username;

	/**
	 * Transient, so it is left out of Java serialization; login reads it.
	 */
	private transient String password;

	private String mail;

	private String firstName;

	private String lastName;

	private String publicname;

	private boolean isSubscribed;

	private long created;

	/**
	 * Transient like the password; verify sends it together with the id.
	 */
	private transient int verificationCode;

	private String token;

	/**
	 * Defaults are empty strings with -1 for id and created; publicname stays null and
	 * isSubscribed stays false.
	 */
	public SDMUser()
	{
		setId(-1);
		setUsername("");
		setPassword("");
		setFirstName("");
		setLastName("");
		setToken("");
		setMail("");
		setCreated(-1);
	}

	public SDMUser(Object entityObject)
	{
		super(entityObject);
	}

	@Override
	public void parse(Object entityObject)
	{
		// "publicname" is checked first, so a reply carrying both keys is read as a public
		// profile. With neither key, no field is changed.
		if (JsonHelper.getValue(entityObject, "publicname") != null)
			loadPublicProfile(entityObject);
		else if (JsonHelper.getValue(entityObject, "realname") != null)
			loadRealProfile(entityObject);
	}

	public void loadPublicProfile(Object entityObject)
	{
		setId(JsonHelper.getInt(entityObject, "uid"));
		setUsername(JsonHelper.getString(entityObject, "username"));
		setMail(JsonHelper.getString(entityObject, "mail"));
		setFirstName(JsonHelper.getString(entityObject, "firstname"));
		setLastName(JsonHelper.getString(entityObject, "lastname"));
		setPublicName(JsonHelper.getString(entityObject, "publicname"));
		// The avatar address is a fixed path plus the "picture" value.
		setImageAddress("https://www.sportsite.example/sites/default/files/styles/avatar/public/api/files/" + JsonHelper.getString(entityObject, "picture"));
		setToken(JsonHelper.getString(entityObject, "token"));
		setCreated(JsonHelper.getInt(entityObject, "created"));
		// Any "subscribed" value above 0 counts as subscribed, for example 2 gives true and 0
		// gives false.
		setSubscribed(JsonHelper.getInt(entityObject, "subscribed") > 0);
		setReady(true);
		setFull(true);
	}

	public void loadRealProfile(Object entityObject)
	{
		setId(JsonHelper.getInt(entityObject, "uid"));
		// The real profile reads the username from "name" and each name part from the "value" of
		// its field object. It takes the image from picture.url, clears the token and leaves the
		// subscribed flag unchanged.
		setUsername(JsonHelper.getString(entityObject, "name"));
		setMail(JsonHelper.getString(entityObject, "mail"));
		Object firstObject = JsonHelper.getField(entityObject, "field_firstname");
		Object lastObject = JsonHelper.getField(entityObject, "field_lastname");
		setFirstName(JsonHelper.getString(firstObject, "value"));
		setLastName(JsonHelper.getString(lastObject, "value"));
		setPublicName(JsonHelper.getString(entityObject, "realname"));
		setImageAddress(JsonHelper.getString(JsonHelper.getValue(entityObject, "picture"), "url"));
		setToken("");
		setCreated(JsonHelper.getInt(entityObject, "created"));
		setReady(true);
		setFull(true);
	}

	@Override
	public SDMEntity create(Object entityObject)
	{
		return new SDMUser(entityObject);
	}

	@Override
	public int getEmptyImage()
	{
		return R.drawable.sdm_no_pic;
	}

	/**
	 * @brief creats an user using sign-up information
	 */
	public static synchronized SDMFunction<SignUpForm, Response> createAccount(SignUpForm form)
	{
		// The synchronized keyword guards only the creation of this function; the request runs
		// later in compute.
		return new SDMFunction<SignUpForm, Response>(form)
		{
			@Override
			public Response compute(SignUpForm signUpData)
			{
				HashMap<String, String> dataMap = new HashMap<String, String>(2);
				dataMap.put("number", signUpData.number);
				dataMap.put("password", signUpData.password);
				String url = String.format(Locale.US, "https://www.sportsite.example/api/user/create?api_key=%s", "YOUR_API_KEY");
				HttpClient client = new HttpClient();
				// A non-200 HTTP code is returned unchanged, with no object.
				Response response = client.post(url, dataMap, null, 5);
				if (response.getCode() == HttpURLConnection.HTTP_OK)
				{
					String responseText = response.getMessage();
					JsonHelper helper = new JsonHelper();
					Object jObject = helper.parse(responseText);
					Object metaObject = JsonHelper.getValue(jObject, "meta");
					// When "meta" is a JSON object, a positive error_code replaces the HTTP code.
					// The object becomes the account uid if positive, otherwise null. For example,
					// error_code 0 and uid 42 keep code 200 and object 42. Without a meta object,
					// the code is set to 0.
					if (metaObject instanceof JSONObject)
					{
						int errorCode = JsonHelper.getInt(metaObject, "error_code");
						if (errorCode > 0)
							response.setCode(errorCode);
						Object dataObject = JsonHelper.getValue(jObject, "data");
						Object accountObject = JsonHelper.getValue(dataObject, "account");
						int uid = JsonHelper.getInt(accountObject, "uid");
						response.setObject(uid > 0 ? uid : null);
					}
					else
					{
						response.setCode(0);
					}
				}
				return response;
			}
		};
	}

	/**
	 * @brief logs in a user with sdm service
	 */
	public static synchronized SDMFunction<SDMUser, Response> login(SDMUser user)
	{
		return new SDMFunction<SDMUser, Response>(user)
		{
			@Override
			public Response compute(SDMUser input)
			{
				HashMap<String, String> data = new HashMap<String, String>(2);
				data.put("username", input.getUsername());
				data.put("password", input.getPassword());
				HttpClient client = new HttpClient();
				Response response = client.post("https://sdm.sportsite.example/v3/sdm_users/login", data, null, 5);
				if (response.getCode() == HttpURLConnection.HTTP_OK)
				{
					JsonHelper helper  = new JsonHelper();
					Object jObject = helper.parse(response.getMessage());
					// The body's own "code" replaces the HTTP status, so later checks test the
					// service code.
					response.setCode(JsonHelper.getInt(jObject, "code"));
					if (response.getCode() == 200)
					{
						SDMUser userData = new SDMUser(JsonHelper.getValue(jObject, "data"));
						// The parsed user gets the username that was sent, which replaces whatever
						// the reply's profile shape supplied.
						userData.setUsername(input.getUsername());
						response.setObject(userData);
					}
					else if (response.getCode() == 103)
					{
						// For code 103, only the uid from "data" is returned as an Integer; any
						// other code leaves the object unset.
						Object firstObject = JsonHelper.getValue(jObject, "data");
						response.setObject(Integer.valueOf(JsonHelper.getInt(firstObject, "uid")));
					}
				}
				return response;
			}
		};
	}

	/**
	 * @brief verifies a user with verification code
	 */
	public static synchronized SDMFunction<SDMUser, Response> verify(SDMUser user)
	{
		return new SDMFunction<SDMUser, Response>(user)
		{
			@Override
			public Response compute(SDMUser input)
			{
				String url = String.format(Locale.US, "https://www.sportsite.example/api/mobile/verify?api_key=%s", "YOUR_API_KEY");
				HashMap<String, String> dataMap = new HashMap<String, String>(2);
				// Id and verification code are sent as decimal strings.
				dataMap.put("uid", "" + input.getId());
				dataMap.put("verification_code", "" + input.getVerificationCode());
				HttpClient client = new HttpClient();
				Response response = client.post(url, dataMap, null, 5);
				if (response.getCode() == HttpURLConnection.HTTP_OK)
				{
					JsonHelper helper = new JsonHelper();
					Object rootObject = helper.parse(response.getMessage());
					Object metaObject = JsonHelper.getValue(rootObject, "meta");
					int error_code = JsonHelper.getInt(metaObject, "error_code");
					Object dataObject = JsonHelper.getValue(rootObject, "data");
					Object mobileObject = JsonHelper.getValue(dataObject, "mobile");
					int uid = JsonHelper.getInt(mobileObject, "uid");
					// A positive error_code takes precedence. Otherwise a positive uid sets
					// internal code 1 with the uid as object. If neither applies, the response
					// stays at HTTP 200 with no object.
					if (error_code > 0)
						response.setCode(error_code);
					else if (uid > 0)
					{
						response.setCodeInternal(1);
						response.setObject(uid);
					}
				}
				return response;
			}
		};
	}

	/**
	 * @brief updates user profile
	 */
	public static synchronized SDMFunction<SDMUser, Response> updateProfile(SDMUser updatedUser)
	{
		return new SDMFunction<SDMUser, Response>(updatedUser)
		{
			@Override
			public Response compute(SDMUser user)
			{
				String url = String.format(Locale.US, "https://www.sportsite.example/api/user/update?api_key=%s", "YOUR_API_KEY");
				HashMap<String, String> data = new HashMap<String, String>(2);
				data.put("firstname", user.getFirstName());
				data.put("lastname", user.getLastName());
				// Only when the user has an image address is the request marked multipart and the
				// address sent under the "file:picture" key.
				if (user.hasImageAddress())
				{
					data.put("Content-Type", "multipart/form-data");
					data.put("file:picture", user.getImageAddress());
				}
				data.put("token", user.getToken());
				HttpClient client = new HttpClient();
				Response response = client.post(url, data, null, 5);
				response.setEndpoint("https://www.sportsite.example/api/user/update?api_key=%s");
				if (response.getCode() == HttpURLConnection.HTTP_OK)
				{
					// Starts the object at 1 so an HTTP 200 carries a non-null result even when an
					// error key is found.
					response.setObject(1); // default result
					JsonHelper helper = new JsonHelper();
					Object rootObject = helper.parse(response.getMessage());
					Object metaObject = JsonHelper.getValue(rootObject, "meta");
					String error_key = JsonHelper.getString(metaObject, "error_key");
					// An error_key containing "auth" gives code 3 and any other non-empty key
					// gives 510. An empty key returns a new SDMUser parsed from data.account.
					if (error_key.contains("auth"))
						response.setCode(3); // authentication error
					else
					{
						if (error_key.length() > 0)
							response.setCode(510); // profile update failed
						else
						{
							Object dataObject = JsonHelper.getValue(rootObject, "data");
							Object accountObject = JsonHelper.getValue(dataObject, "account");
							response.setObject(new SDMUser(accountObject));
						}
					}
				}
				return response;
			}
		};
	}

	public void setUsername(String userName)
	{
		username = userName;
	}

	public String getUsername()
	{
		return username;
	}

	public void setMail(String mailAddress)
	{
		mail = mailAddress;
	}

	public void setPassword(String pass)
	{
		password = pass;
	}

	public String getPassword()
	{
		return password;
	}

	public void setFirstName(String first)
	{
		firstName = first;
	}

	public String getFirstName()
	{
		return firstName;
	}

	public void setLastName(String last)
	{
		lastName = last;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setPublicName(String publicName)
	{
		publicname = publicName;
	}

	public String getPublicName()
	{
		return publicname;
	}

	public void setSubscribed(boolean subscribed)
	{
		isSubscribed = subscribed;
	}

	public boolean isSubscribed()
	{
		return isSubscribed;
	}

	/**
	 * Token accessors are synchronized, unlike the other accessors, so a token set on one thread
	 * is seen by readers on another.
	 */
	public synchronized void setToken(String token)
	{
		this.token = token;
	}

	public synchronized String getToken()
	{
		return token;
	}

	/**
	 * Holds -1 by default; both loaders fill it from the integer "created" field.
	 */
	public void setCreated(long time)
	{
		created = time;
	}

	public long getCreated()
	{
		return created;
	}

	/**
	 * Must be set before verify's function runs, since compute sends this value.
	 */
	public void setVerificationCode(int code)
	{
		verificationCode = code;
	}

	public int getVerificationCode()
	{
		return verificationCode;
	}
}
