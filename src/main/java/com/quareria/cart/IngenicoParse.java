package com.quareria.cart;

class IngenicoParse {
    String command = "";

    char RES_SOURCE; //Defines track source.     0 – Manual entry,   1 – Swiper read,   2 – Contactless read.
    char[] RES_ENCRYPTION = new char[2]; //Defines encryption method and key used.
    boolean RES_TRACK_1_STATUS; //set if track 1 is valid.
    boolean RES_TRACK_2_STATUS; //set if track 2 is valid.
    boolean RES_TRACK_3_STATUS; //set if track 3 is valid.
    String RES_TRACK_1;//received track 1 data
    String RES_TRACK_2;//received track 2 data
    String RES_TRACK_3;//received track 3 data
    String RES_MASKED_PAN;
    String RES_ENCRYPTED_TRACKS;
    String cardNumber;
    String firstName;
    String lastName;
    String exp;


    public IngenicoParse() {
    }

    public IngenicoParse(String message) {

        parse(message);
    }

    // keeps the characters above STX up to the first ETX
    private String clean(String raw) {
        String out = "";
        for(int i=0;i<raw.length();i++){
            if (raw.charAt(i)==3) break;
            if (raw.charAt(i)>2){
                out+=raw.charAt(i);
            }
        }
        return out;
    }

    public void parse(String message) {
        try {
            String str = clean(message);
            String[] splitString = str.split("" + (char) 28);


            command = str.substring(0, 2);





            if (command.equals("23")) {

                RES_SOURCE = str.charAt(4);
                System.out.println("RES_SOURCE: " + RES_SOURCE);


                RES_TRACK_1_STATUS = true;
                RES_TRACK_2_STATUS = str.charAt(3) == '0';
                RES_TRACK_3_STATUS = false;

                RES_TRACK_1 = splitString[0].substring(5);
                RES_TRACK_2 = splitString[1];

                RES_MASKED_PAN = splitString[2];
                int posOfEOL = RES_MASKED_PAN.indexOf(":");
                RES_MASKED_PAN = RES_MASKED_PAN.substring(0, posOfEOL);
                System.out.println("RES_MASKED_PAN: " + RES_MASKED_PAN);
                RES_ENCRYPTED_TRACKS = splitString[2].substring(RES_MASKED_PAN.length() + 7 + 1);
                System.out.println("RES_ENCRYPTED_TRACKS: " + RES_ENCRYPTED_TRACKS);
                cardNumber = RES_TRACK_1.split("\\^")[0];
                firstName = RES_TRACK_1.split("\\^")[1].split("\\/")[1];
                firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1).toLowerCase().trim();
                lastName = RES_TRACK_1.split("\\^")[1].split("\\/")[0];
                lastName = lastName.substring(0, 1).toUpperCase() + lastName.substring(1).toLowerCase();
                exp = RES_TRACK_1.split("\\^")[2].substring(0, 4);
                System.out.println(toJSON());

            }

            if (command.equals("41")) {

                RES_SOURCE = str.charAt(3);
                System.out.println("RES_SOURCE: " + RES_SOURCE);
                RES_ENCRYPTION[0] = str.charAt(4);
                RES_ENCRYPTION[1] = str.charAt(5);
                System.out.println("RES_ENCRYPTION: " + RES_ENCRYPTION[0] + RES_ENCRYPTION[1]);

                RES_TRACK_1_STATUS = str.charAt(6) == '0';
                RES_TRACK_2_STATUS = str.charAt(7) == '0';
                RES_TRACK_3_STATUS = str.charAt(8) == '0';
                if (RES_TRACK_1_STATUS) RES_TRACK_1 = splitString[0].substring(9);
                if (RES_TRACK_2_STATUS) RES_TRACK_2 = splitString[1];

                RES_MASKED_PAN = splitString[2];
                int posOfEOL = RES_MASKED_PAN.indexOf(":");
                RES_MASKED_PAN = RES_MASKED_PAN.substring(0, posOfEOL-1);
                System.out.println("RES_MASKED_PAN: " + RES_MASKED_PAN);
                RES_ENCRYPTED_TRACKS = splitString[2].substring(RES_MASKED_PAN.length() + 8 + 1);
                System.out.println("RES_ENCRYPTED_TRACKS: " + RES_ENCRYPTED_TRACKS);
                cardNumber = RES_TRACK_1.split("\\^")[0];
                firstName = RES_TRACK_1.split("\\^")[1].split("\\/")[1];
                firstName = firstName.substring(0, 1).toUpperCase() + firstName.substring(1).toLowerCase().trim();
                lastName = RES_TRACK_1.split("\\^")[1].split("\\/")[0];
                lastName = lastName.substring(0, 1).toUpperCase() + lastName.substring(1).toLowerCase();
                exp = RES_TRACK_1.split("\\^")[2].substring(0, 4);
                System.out.println(toJSON());

            }
        } catch (Exception ee) {
            System.out.println(ee.getMessage());
        }
    }
    public String toJSON(){
        String out = "{";
        out+="\n\"CardService\": \"Ingenico\"";
        out+=",\"Track1Length\" : "+RES_TRACK_1.length();
        if (RES_TRACK_2!=null) out+=",\"Track2Length\" : "+RES_TRACK_2.length();
        if (RES_TRACK_3!=null) out+=",\"Track3Length\" : "+RES_TRACK_3.length();
        out+=",\"Track1Data\" : \""+printbuff(RES_TRACK_1.getBytes())+"\"";
        if (RES_TRACK_2!=null) out+=",\"Track2Data\" : \""+printbuff(RES_TRACK_2.getBytes())+"\"";
        if (RES_TRACK_3!=null) out+=",\"Track3Data\" : \""+printbuff(RES_TRACK_3.getBytes())+"\"";
        out+=",\"Track2EncData\" : \""+printbuff2(RES_ENCRYPTED_TRACKS)+"\"";
        out+=",\"KSN\" : \""+printbuff2(RES_MASKED_PAN)+"\"";
        out+="\n}";
        return out;
    }
    private String printbuff(byte[] buff) {
        String out = "";
        if (buff == null) return "";

        for (int i = 0; i < buff.length; i++) {
            int k = buff[i];
            if (k < 0){
                k=k+256;
            }
            String s = String.format("%2s", Integer.toHexString(k)).replace(' ', '0').toUpperCase()+" ";
            out += s;
        }
        return out.trim();
    }

    private String printbuff2(String hex) {
        String out = "";
        if (hex == null) return "";

        for (int i = 0; i < hex.length()-1; i+=2) {
            if (hex.charAt(i)==3) break;
            if (hex.charAt(i)==2) continue;
            if (hex.charAt(i)>30){
            String k = ""+hex.charAt(i)+hex.charAt(i+1);
            out += k+" ";
            }else{
                System.out.println("Ooooo char:"+hex.charAt(i));
                System.out.println("Ooooo char:"+(int)hex.charAt(i));
            }
        }
        return out.trim();
    }






    public static void main(String[] args) throws Exception {

        IngenicoParse p = new IngenicoParse();
        String sample = "23.0M%B371557*****2001^SAMPLE/ALEX               ^1911201*************************?\u001c;371557*****2001=1911201**************?\u001cFFFF6A916800C3E0006F:4:0120:00815AE3BF99E76A50DD2C3C734F9D20D4E325B2362A77A7FC642F0FF523AB195A49252C815F4CA3D02CDE98EB71FE86C754B7D7DF56A6668BE79AD381A7FFE367B8D30D2DCB02C736AE9F0CAEB787F54015A7E3D8236AC6C04ECD329AB822F8FA323A69BEF3ED3E3B3F61F44F9323144B5ADEFA20CA337D\u0003j";
        p.parse(sample);
    }


}
