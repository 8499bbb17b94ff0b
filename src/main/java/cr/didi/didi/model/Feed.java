/*
 * Builds one feed item from a JSON object and maps its type string to drawable and string resource
 * ids for display. The constructor reads name, type, the nested id and the three interaction
 * counts as required keys. It reads all other keys only when present, so those fields may stay
 * null, false or 0.0. The text getters turn null into an empty string, while getImage and
 * getPromoType pass null through. After construction the vote and favorite flags and counts can
 * change through setters, and the count setters keep counts at zero or above.
 */
package cr.didi.didi.model;

import android.content.Context;

import cr.didi.didi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Feed {
    private String mName;
    private String mType;
    private String mPlaceId;
    private String mImage;
    private String mDirections;
    private String mPromoType;
    private String mDistance;
    private String mPlaceName;
    private String mProductName;
    private String mProductType;
    private String mPoweredBy;

    private String mDescription;

    private double mLatitude;
    private double mLongitude;

    private int mUpVotes;
    private int mDownVotes;
    private int mFavorites;

    private boolean mFavorited;
    private boolean mDownVoted;
    private boolean mUpVoted;

    /**
     * Throws JSONException when name, type, _id.$oid or interaction with its upvote, downvote and
     * epic counts is missing. A present location must carry both lat and long; without location
     * both coordinates stay 0.0.
     */
    public Feed(Context context, JSONObject jsonObject) throws JSONException {
        this.mName = jsonObject.getString("name");
        this.mType = jsonObject.getString("type");

        if (jsonObject.has("location")) {
            JSONObject location = jsonObject.getJSONObject("location");
            this.mLatitude = location.getDouble("lat");
            this.mLongitude = location.getDouble("long");
        }

        // The id is nested one level, so {"_id": {"$oid": "abc"}} yields "abc".
        this.mPlaceId = jsonObject.getJSONObject("_id").getString("$oid");

        JSONObject interaction = jsonObject.getJSONObject("interaction");

        this.mDownVotes = interaction.getInt("downvote");
        this.mUpVotes = interaction.getInt("upvote");
        // The favorite count is read from the interaction key named epic, the same name used in
        // user_interaction below.
        this.mFavorites = interaction.getInt("epic");

        if (jsonObject.has("banner")) {
            this.mImage = jsonObject.getString("banner");
        }

        if (jsonObject.has("description")) {
            this.mDescription = jsonObject.getString("description");
        }

        if (jsonObject.has("promo_type")) {
            this.mPromoType = jsonObject.getString("promo_type");
        }

        // Each user_interaction entry sets the matching flag: epic marks favorited, and upvote and
        // downvote set their own flags. Unknown entries are ignored, and a repeated entry just
        // sets the flag again. Without the key all three flags stay false.
        if (jsonObject.has("user_interaction")) {
            JSONArray usersInteraction = jsonObject.getJSONArray("user_interaction");

            for (int i = 0; i < usersInteraction.length(); i++) {
                String userInteraction = usersInteraction.getString(i);

                if (userInteraction.equals("epic")) {
                    this.mFavorited = true;
                } else if (userInteraction.equals("upvote")) {
                    this.mUpVoted = true;
                } else if (userInteraction.equals("downvote")) {
                    this.mDownVoted = true;
                }
            }
        }

        if (jsonObject.has("directions")) {
            this.mDirections = jsonObject.getString("directions");
        }

        if (jsonObject.has("distance")) {
            this.mDistance = jsonObject.getString("distance");
        }

        if (jsonObject.has("place_name")) {
            this.mPlaceName = jsonObject.getString("place_name");
        }

        if (jsonObject.has("product_name")) {
            this.mProductName = jsonObject.getString("product_name");
        }

        if (jsonObject.has("product_type")) {
            this.mProductType = jsonObject.getString("product_type");
        }

        if (jsonObject.has("powered_by")) {
            this.mPoweredBy = jsonObject.getString("powered_by");
        }
    }

    /**
     * Like getPlaceName, getDistance, getDescription, getDirections and getPoweredBy, this returns
     * an empty string instead of null when its key was absent from the JSON.
     */
    public String getProductName() {
        if (this.mProductName == null) {
            return "";
        }

        return this.mProductName;
    }

    public String getPlaceName() {
        if (this.mPlaceName == null) {
            return "";
        }

        return this.mPlaceName;
    }

    public String getDistance() {
        if (this.mDistance == null) {
            return "";
        }

        return this.mDistance;
    }

    public String getDescription() {
        if (this.mDescription == null) {
            return "";
        }

        return this.mDescription;
    }

    public String getDirections() {
        if (this.mDirections == null) {
            return "";
        }

        return this.mDirections;
    }

    public String getName() {
        return mName;
    }

    /**
     * Unlike the text getters, this returns null when banner was absent.
     */
    public String getImage() {
        return mImage;
    }

    /**
     * Each type lookup compares the type string exactly and case-sensitively; any unrecognized
     * type falls back to the place resource. For example, "Event" with a capital letter gets the
     * place icon.
     */
    public int getTypeImageId() {
        if (this.mType.equals("place")) {
            return R.drawable.ic_place_identification;
        } else if (this.mType.equals("event")) {
            return R.drawable.ic_event_identification;
        } else if (this.mType.equals("product_service")) {
            return R.drawable.ic_product_identification;
        } else if (this.mType.equals("promotion")) {
            return R.drawable.ic_promotion_identification;
        }

        return R.drawable.ic_place_identification;
    }

    /**
     * product_service is split by product_type: only the exact value service gives the service
     * label. A missing or different product_type, such as goods, gives the product label.
     */
    public int getTypeStringId() {
        if (this.mType.equals("place")) {
            return R.string.place;
        } else if (this.mType.equals("event")) {
            return R.string.event;
        } else if (this.mType.equals("product_service")) {
            if (this.mProductType != null && this.mProductType.equals("service")) {
                return R.string.service;
            }

            return R.string.product;
        } else if (this.mType.equals("promotion")) {
            return R.string.promotion;
        }

        return R.string.place;
    }

    /**
     * Map marker drawable per type, with the place marker for unknown types.
     */
    public int getMapImageId() {
        if (this.mType.equals("place")) {
            return R.drawable.ic_map_place;
        } else if (this.mType.equals("event")) {
            return R.drawable.ic_map_event;
        } else if (this.mType.equals("product_service")) {
            return R.drawable.ic_map_product_service;
        } else if (this.mType.equals("promotion")) {
            return R.drawable.ic_map_promotion;
        }

        return R.drawable.ic_map_place;
    }

    /**
     * Returns the $oid string read from _id, which is never null after construction.
     */
    public String getPlaceId() {
        return mPlaceId;
    }

    /**
     * Both coordinates are 0.0 when the JSON had no location object.
     */
    public double getLat() {
        return mLatitude;
    }

    public double getLon() {
        return mLongitude;
    }

    /**
     * The counts are stored as int and returned boxed as Integer.
     */
    public Integer getUpVotes() {
        return mUpVotes;
    }

    public Integer getDownVotes() {
        return mDownVotes;
    }

    public Integer getFavorites() {
        return mFavorites;
    }

    public boolean isDownVoted() {
        return mDownVoted;
    }

    public boolean isUpVoted() {
        return mUpVoted;
    }

    public boolean isFavorited() {
        return mFavorited;
    }

    /**
     * The flag setters only store the flag and leave the matching count untouched, so any count
     * change goes through the separate count setters.
     */
    public void setDownVoted(boolean downVoted) {
        this.mDownVoted = downVoted;
    }

    public void setFavorited(boolean favorited) {
        this.mFavorited = favorited;
    }

    public void setUpVoted(boolean upVoted) {
        this.mUpVoted = upVoted;
    }

    /**
     * Negative values are stored as zero.
     *
     * @param favorites Favorites
     */
    public void setFavorites(int favorites) {
        this.mFavorites = Math.max(0, favorites);
    }

    /**
     * Negative values are stored as zero.
     *
     * @param downVotes Down votes
     */
    public void setDownVotes(int downVotes) {
        this.mDownVotes = Math.max(0, downVotes);
    }

    /**
     * Negative values are stored as zero.
     *
     * @param upVotes Up votes
     */
    public void setUpVotes(int upVotes) {
        this.mUpVotes = Math.max(0, upVotes);
    }

    /**
     * Another per-type drawable id; both place and unknown types return the business image.
     */
    public int getPreviousImageId() {
        if (this.mType.equals("place")) {
            return R.drawable.business_previous_image;
        } else if (this.mType.equals("event")) {
            return R.drawable.event_previous_image;
        } else if (this.mType.equals("product_service")) {
            return R.drawable.product_previous_image;
        } else if (this.mType.equals("promotion")) {
            return R.drawable.promotion_previous_image;
        }

        return R.drawable.business_previous_image;
    }

    public String getType() {
        return this.mType;
    }

    /**
     * Returns null when promo_type was absent, since this getter does not substitute an empty
     * string.
     */
    public String getPromoType() {
        return this.mPromoType;
    }

    /**
     * Per-type drawable id that falls back to ic_place for unknown types.
     */
    public int getInfoWindowImageId() {
        if (this.mType.equals("place")) {
            return R.drawable.ic_place;
        } else if (this.mType.equals("event")) {
            return R.drawable.ic_event;
        } else if (this.mType.equals("product_service")) {
            return R.drawable.ic_product_service;
        } else if (this.mType.equals("promotion")) {
            return R.drawable.ic_promotion;
        }

        return R.drawable.ic_place;
    }

    public String getPoweredBy() {
        if (this.mPoweredBy == null) {
            return "";
        }

        return this.mPoweredBy;
    }
}
