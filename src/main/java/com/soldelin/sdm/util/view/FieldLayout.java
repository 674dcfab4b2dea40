package com.soldelin.sdm.util.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.makeramen.roundedimageview.RoundedImageView;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatchSquad;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.view.EntityImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Customized parent for `sdm_field` to help adding/updating players
 */
public class FieldLayout extends RelativeLayout {

    /**
     * Set by setMatch; a null or identical match never replaces it.
     */
    private SDMMatch match;
    /**
     * Rows of squad entries. Null until a match is set, and updatePlayers does nothing while it is
     * null.
     */
    private List<List<SDMMatchSquad>> squads;
    private boolean vertical;

    /**
     * False until the posted work in populateField has created the player views. Every inflate
     * resets it so the next update builds them again.
     */
    private boolean playersPlaced = false;

    public FieldLayout(Context context, AttributeSet attrs){
        super(context, attrs);
        inflateField(context, HeaderLayoutHelper.isPortrait(context));
    }

    public void inflateField(Context context, boolean vertical){
        LayoutInflater inflater = LayoutInflater.from(context);
        // Clear the old field first, or a second inflate would stack another field on top of it.
        if(getChildCount() > 0)
            removeAllViews();
        inflater.inflate(R.layout.sdm_field, this);

        RelativeLayout base = (RelativeLayout) findViewById(R.id.field_base);
        LinearLayout field = (LinearLayout) findViewById(R.id.field);
        field.setOrientation(vertical? LinearLayout.VERTICAL: LinearLayout.HORIZONTAL);
        base.setBackgroundResource(vertical?R.drawable.sdm_field_vertical:R.drawable.sdm_field_horizontal);
        this.vertical = vertical;
        // The views were just replaced, so the next update must populate the field again.
        playersPlaced = false;
        // Does nothing until setMatch has given squads; after that the new field is filled at
        // once.
        updatePlayers(vertical);
    }

    /**
     * Updates players in the field
     * @param isVertical whether new orientation is vertical or not
     */
    private void updatePlayers(boolean isVertical){
        if(squads == null) return;

        // orientation is changed
        if(vertical != isVertical){
            // inflateField stores the new orientation and calls back here. On that pass the
            // orientations match, so this branch is not taken again.
            inflateField(getContext(), isVertical);
            return;
        }

        // first time
        if(!playersPlaced) {
            // populateField sets playersPlaced and calls back here, so the next pass takes the
            // update loop below.
            populateField(buildOccupancy(squads), isVertical);
            return;
        }


        // orientation is not changed and players are already placed

        // updating already set players
        for(int i = 0; i < squads.size(); i++){
            List<SDMMatchSquad> rowOfHome = squads.get(i);
            for(int j = 0; j < rowOfHome.size(); j++){
                // Update this home player
                final SDMMatchSquad player = rowOfHome.get(j);
                // An empty tag means the pitch position could not be parsed. Such players get no
                // view and are skipped.
                String tag = squadTag(player);
                if(tag.length() > 0) {
                    // fill in text view
                    final SDMPlayer entity = SDMApp.getPlayer(player.getPid());
                    // Matches the tag set in populateField, since both are built by buildTag from
                    // the same home flag and indices.
                    View playerView = findViewWithTag(tag);
                    // must be created by now
                    if(playerView != null && entity != null) {
                        SDMTextView view = (SDMTextView) playerView.findViewById(R.id.player_name);
                        // Shirt 10 and name "Smith" give "10 Smith". With no shirt number (0 or
                        // less) only the name is shown.
                        String text = (player.getShirtNumber() > 0? player.getShirtNumber() + " ":"") + entity.getDisplayLastName();
                        SpannableString spannableString = new SpannableString(text);
                        if(player.getShirtNumber() > 0){
                            // Greys the shirt number only: from 0 to the first space, so "10
                            // Smith" colours 0..2.
                            spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sdm_grey_300)), 0, text.indexOf(" "), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        view.setText(spannableString);
                        playerView.setVisibility(View.VISIBLE);
                        playerView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final SDMPlayerFragment fragment = new SDMPlayerFragment();
                                fragment.openEntity(entity);
                            }
                        });

                        RoundedImageView image = (RoundedImageView) playerView.findViewById(R.id.player_image);
                        EntityImageLoader.loadImage(entity, image, true);
                        image.mutateBackground(true);
                        image.setBackgroundColor(Color.WHITE);
                    }
                }
            }
        }
    }

    /**
     * Populates team LinearLayout in field_player to
     * make players can be placed on the field
     * @param occupied where to place players; result from `buildOccupancy`
     * @param isVertical vertical orientation or not
     */
    public void populateField(final boolean[][][] occupied, final boolean isVertical){
        // nothing to place
        if(occupied == null) return;

        RelativeLayout base = (RelativeLayout) findViewById(R.id.field_base);
        final LinearLayout field = (LinearLayout) findViewById(R.id.field);
        // Deferred to the view's message queue; the views are built when that runnable runs, not
        // during this call.
        base.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                // width and height of player views
                int verticalWeight = isVertical? 0: LinearLayout.LayoutParams.MATCH_PARENT;
                int shirtVerticalWeight = isVertical? LinearLayout.LayoutParams.MATCH_PARENT: 0;

                for(int i = 1; i >= 0; i--){ // first away row, then home
                    boolean home = i == 0;
                    // One team's table: 5 rows of 5 columns, as filled by buildOccupancy.
                    boolean[][] teamRows = occupied[i];
                    if(home) {
                        // invisible spacer before the home rows
                        int size = HeaderLayoutHelper.dpToPx(15, getContext());
                        View spacer = new View(getContext());
                        spacer.setVisibility(View.INVISIBLE);
                        int w = isVertical ? LinearLayout.LayoutParams.MATCH_PARENT : size;
                        int h = isVertical? size: LinearLayout.LayoutParams.MATCH_PARENT;
                        field.addView(spacer, w, h);
                    }
                    for(int j = 0; j < teamRows.length; j++){
                        // away row index is reversed because rows of field are drawn from up to bottom
                        int index = home? j: teamRows.length - j - 1;

                        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.sdm_field_type, field, false);
                        // rows run across the field orientation
                        row.setOrientation(isVertical ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
                        // Weight 1 with 0 along the field axis, so every row gets an equal share
                        // of the field.
                        row.setLayoutParams(new LinearLayout.LayoutParams(isVertical ? LinearLayout.LayoutParams.MATCH_PARENT : 0, isVertical ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        field.addView(row);

                        // add players and also a fake player to keep on the same place
                        int playersCreated = 0;
                        boolean[] cells = teamRows[index];
                        for(int k = 0; k < cells.length; k++) {
                            // index is reversed for away in vertical and for home in horizontal orientation
                            boolean tag_rev = (!home && vertical) || (home && !vertical);
                            // In a reversed row the columns run right to left; with 5 columns
                            // k=0 becomes column 4 ("R"), so the view at k is for column tag_in.
                            int tag_in = tag_rev ? cells.length - k - 1 : k;
                            if (cells[tag_in]) {
                                playersCreated++;
                                String tag = buildTag(home, index, tag_in);
                                View playerView = inflater.inflate(R.layout.sdm_field_player, row, false);
                                playerView.setLayoutParams(new LinearLayout.LayoutParams(verticalWeight, shirtVerticalWeight, 1));
                                playerView.setTag(tag);
                                row.addView(playerView);
                                playerView.setVisibility(View.VISIBLE);
                            }
                        }

                        // No player exists in this POSITION so a fake one is needed
                        if(playersCreated == 0){
                            // Kept INVISIBLE rather than GONE so it still takes space. It has no
                            // tag, so updatePlayers never finds it.
                            View playerView = inflater.inflate(R.layout.sdm_field_player, row, false);
                            playerView.setLayoutParams(new LinearLayout.LayoutParams(verticalWeight, shirtVerticalWeight, 1));
                            row.addView(playerView);
                            playerView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                // Must be set before the call below so updatePlayers fills the views instead of
                // populating again.
                playersPlaced = true;
                updatePlayers(isVertical);
            }
        });
    }

    /**
     * sets new match and filters players for each row
     * @param match new match to be set
     */
    public void setMatch(SDMMatch match){
        boolean isVertical = HeaderLayoutHelper.isPortrait(getContext());
        // A null or identical match keeps the current squads. Only an orientation change triggers
        // a rebuild.
        if(match == null || this.match == match){
            if(vertical != isVertical){
                // in case orientation has changed
                updatePlayers(isVertical);
            }
            return;
        }
        this.match = match;
        // Null squads become an empty list, so the field is still drawn, with only invisible
        // fillers in every row.
        if(match.getSquads() != null) {
            squads = match.getSquads();
        } else {
            squads = new ArrayList<>();
        }
        updatePlayers(isVertical);
    }

    /**
     * Fills a 3D result as ( 0 => home, 1 => away) * (5 => Attacker, Middle_Attack, Middle, Defence, Goal_keeper) * (5 => left, center left, center, center right, right) by true / false, false = not occupied
     * used for aligning the field
     * @param squads lists of players
     * @return occupancy table, or null if squads is null
     */
    private boolean[][][] buildOccupancy(List<List<SDMMatchSquad>> squads){
        // build boolean table of player positions
        boolean[][][] occupied = null;
        if(squads != null){
            // Index order is [team 0 home / 1 away][row 0..4][column 0..4]; all cells start false.
            occupied = new boolean[2][5][5];
            for(int i = 0; i < squads.size(); i++){
                List<SDMMatchSquad> rowOfHome = squads.get(i);
                for(int j = 0; j < rowOfHome.size(); j++){
                    SDMMatchSquad player = rowOfHome.get(j);
                    // The team comes from the player's own flag, not from which list the player is
                    // in.
                    boolean home = player.isHome();
                    int[] pos = parsePosition(player.getPitchPosition());
                    int row = pos[0], column = pos[1];
                    // Players whose row or column token is unknown (-1) are left out of the table.
                    if(row >= 0 && column >= 0)
                        occupied[home?0:1][row][column] = true;
                }
            }
        }
        return occupied;
    }

    /**
     * Replaces substrings anywhere in the string, so "DM C" becomes "M C", which is row 2.
     */
    private String normalizePosition(String original){
        // D2 is treated as D1 and DM as M
        return original.replace("D2", "D1").replace("DM", "M");
    }

    /**
     * reads position in pitchPosition
     * @param position position to be parsed
     * @return parsed position (ex left center => [0][2]) or [-1][-1] if not valid
     */
    private int[] parsePosition(String position){
        // Stays [-1,-1] when the string has no space.
        int[] ret = new int[]{-1,-1};
        position = normalizePosition(position);
        if(position.contains(" ")) {
            StringTokenizer tokenizer = new StringTokenizer(position, " ");
            // Only the first two space-separated tokens are read: "A L" gives [0,0] and "D1 CR"
            // gives [3,3].
            ret[0] = rowIndex(tokenizer.nextToken());
            ret[1] = rowIndex(tokenizer.nextToken());
        }
        return ret;
    }

    /**
     * Translates a token in pitchPosition to row or column number
     * @param horizontal token in pitchPosition
     */
    private int rowIndex(String horizontal){
        // One table serves both tokens: row tokens A..GK and column tokens L..R each map to 0..4.
        // Anything else gives -1.
        int h;
        switch (horizontal){
            case "A" :
            case "L" :
                h = 0;
                break;
            case "AM" :
            case "CL" :
                h = 1;
                break;
            case "M" :
            case "C" :
                h = 2;
                break;
            case "D1" :
            case "CR" :
                h = 3;
                break;
            case "GK" :
            case "R" :
                h = 4;
                break;
            default :
                h = -1;
        }
        return h;
    }

    /**
     * Same parsing as buildOccupancy, so a player's tag names the cell it occupies.
     */
    private String squadTag(SDMMatchSquad player){
        int[] pos = parsePosition(player.getPitchPosition());
        return buildTag(player.isHome(), pos[0], pos[1]);
    }
    /**
     * Translates a player to view tag
     * @param home if player is from home team
     * @param h row index in field
     * @param column column index in field
     */
    private String buildTag(boolean home, int h, int column){
        // Inverse of rowIndex, e.g. home with (3,3) gives "H D1 CR". An index outside 0..4 yields
        // "".
        String tag = "";
        tag += home?"H ":"A ";
        switch (h){
            case 0 :
                tag += "A";
                break;
            case 1 :
                tag += "AM";
                break;
            case 2 :
                tag += "M";
                break;
            case 3 :
                tag += "D1";
                break;
            case 4 :
                tag += "GK";
                break;
            default :
                return "";
        }
        tag += " ";
        switch (column){
            case 0 :
                tag += "L";
                break;
            case 1 :
                tag += "CL";
                break;
            case 2 :
                tag += "C";
                break;
            case 3 :
                tag += "CR";
                break;
            case 4 :
                tag += "R";
                break;
            default :
                tag = "";
        }
        return tag;
    }
}
